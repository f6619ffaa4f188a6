// Stand-in for the ad SDK's offer wall controller. It does no network work: it only logs the call.
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;
import android.util.Log;

public class GameFeatAppController {
	public static void show(Context context) {
		Log.d("GameFeatAppController", "show, nothing shown");
	}
}
