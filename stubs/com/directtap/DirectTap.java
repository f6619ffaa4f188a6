// Stand-in for the icon ad SDK's entry point. It does no network work: it only logs the call.
package com.directtap;

import android.app.Activity;
import android.util.Log;

public class DirectTap {
	public static class Icon {
		public static void load(Activity activity) {
			Log.d("DirectTap", "Icon.load, nothing loaded");
		}
	}
}
