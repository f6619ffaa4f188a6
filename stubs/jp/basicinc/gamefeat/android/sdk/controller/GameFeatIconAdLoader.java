// Stand-in for the icon ad SDK's loader. It does no network work: it only logs what is asked of it.
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;
import android.util.Log;

public class GameFeatIconAdLoader {
	private static final String TAG = "GameFeatIconAdLoader";

	private volatile int refreshInterval;

	public void setRefreshInterval(int seconds) {
		refreshInterval = seconds;
		Log.d(TAG, "setRefreshInterval " + seconds);
	}

	/** Called from a background thread, so it touches no view. */
	public void loadAd(Context context) {
		Log.d(TAG, "loadAd (refresh " + refreshInterval + "s), nothing loaded");
	}

	public void stopAd() {
		Log.d(TAG, "stopAd");
	}
}
