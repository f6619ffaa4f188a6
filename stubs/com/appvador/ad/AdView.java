// Stand-in for the video ad SDK's view. It does no network work: it is an empty view that logs start and stop.
package com.appvador.ad;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = "AdView";

	private final String adId;

	/** The boolean's meaning is not known from the caller; it is accepted and ignored. */
	public AdView(Context context, String adId, boolean flag) {
		super(context);
		this.adId = adId;
	}

	public void adStart() {
		Log.d(TAG, "adStart " + adId + ", nothing loaded");
	}

	public void stop() {
		Log.d(TAG, "stop " + adId);
	}
}
