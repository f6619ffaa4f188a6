// Stand-in for Facebook's SDK 3 class UiLifecycleHelper. It does no network work.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ties a status callback to the active session over an Activity's life.
 */
public class UiLifecycleHelper {
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mCallback = callback;
	}

	/**
	 * Does nothing; the caller restores the session itself.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Adds the callback to the active session, if any; it is never added twice.
	 */
	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && mCallback != null) {
			session.addCallback(mCallback);
		}
	}

	/**
	 * The sign-in screens are not part of the stand-in, so there is no result to handle.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public void onDestroy() {
		Session session = Session.getActiveSession();
		if (session != null && mCallback != null) {
			session.removeCallback(mCallback);
		}
	}
}
