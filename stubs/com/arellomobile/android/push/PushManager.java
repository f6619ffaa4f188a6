// Stand-in for the push service client. It does no network work: nothing is registered, the call is only logged.
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private final String appId;
	private final String senderId;

	public PushManager(Context context, String appId, String senderId) {
		this.appId = appId;
		this.senderId = senderId;
	}

	public void onStartup(Context context) {
		Log.d("PushManager", "onStartup " + appId + " / " + senderId + ", not registered");
	}
}
