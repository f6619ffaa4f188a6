// Stand-in for Facebook's SDK 3 class Session. It does no network work: opening "signs in" at once
// and every permission asked for is granted.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A sign-in session kept in memory. State changes are told to the callbacks added with
 * addCallback, on the calling thread.
 */
public class Session {
	private static final String KEY_STATE = "com.facebook.standin.Session.state";
	private static final String KEY_PERMISSIONS = "com.facebook.standin.Session.permissions";

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions = new ArrayList<String>();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	/** The statuses this account has posted; Request refuses one posted already. */
	final Set<String> mStatusesPosted = new HashSet<String>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * Passing null clears the active session.
	 */
	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * Returns null when the bundle holds no session saved by saveSession. The token cache is unused.
	 */
	public static Session restoreSession(Context context, Object tokenCache,
			StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(KEY_STATE)) {
			return null;
		}
		Session session = new Session(context);
		session.mState = SessionState.valueOf(bundle.getString(KEY_STATE));
		List<String> permissions = bundle.getStringArrayList(KEY_PERMISSIONS);
		if (permissions != null) {
			session.mPermissions.addAll(permissions);
		}
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	/**
	 * Keeps the state and permissions in the bundle; a null session or bundle saves nothing.
	 */
	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) {
			return;
		}
		bundle.putString(KEY_STATE, session.mState.name());
		bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.mPermissions));
	}

	/**
	 * Makes a new active session, adds the callback and opens it. allowLoginUI is ignored.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (callback != null) {
			session.addCallback(callback);
		}
		session.openForRead(new OpenRequest(activity));
		return session;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	/**
	 * Signs in at once: the state becomes OPENED.
	 */
	public void openForRead(OpenRequest openRequest) {
		moveTo(SessionState.OPENED);
	}

	/**
	 * Grants every permission asked for; the state becomes OPENED_TOKEN_UPDATED.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		for (String permission : newPermissionsRequest.mPermissions) {
			if (!mPermissions.contains(permission)) {
				mPermissions.add(permission);
			}
		}
		moveTo(SessionState.OPENED_TOKEN_UPDATED);
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
	}

	/**
	 * A callback already added is not added twice.
	 */
	public void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	private void moveTo(SessionState state) {
		mState = state;
		// A copy, so a callback may add or remove callbacks while being told.
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, state, null);
		}
	}

	/**
	 * Asks to open a session for reading.
	 */
	public static class OpenRequest {
		public OpenRequest(Activity activity) {
		}
	}

	/**
	 * Asks for more permissions on an open session.
	 */
	public static class NewPermissionsRequest {
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions == null
					? new ArrayList<String>() : new ArrayList<String>(permissions);
		}
	}

	/**
	 * Told of each change of the session's state.
	 */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
