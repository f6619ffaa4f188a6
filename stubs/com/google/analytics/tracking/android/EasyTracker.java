// Stand-in for the analytics tracker. It does no network work: each hit is only logged.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class EasyTracker {
	private static final String TAG = "EasyTracker";

	private static EasyTracker instance;

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public synchronized void set(String key, String value) {
		values.put(key, value);
	}

	/** Logs the hit merged over the values set; the hit's own keys win. */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> merged = new LinkedHashMap<String, String>(values);
		if (hit != null) {
			merged.putAll(hit);
		}
		Log.i(TAG, "send " + merged);
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getName());
	}
}
