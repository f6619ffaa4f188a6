// Stand-in for Facebook's SDK 3 class Request. It does no network work: executeAsync only logs
// what would have been posted, and refuses a status that the session has posted already, as
// Graph does.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A photo upload or status update. executeAsync completes later on the main thread, writing one
 * line under the tag "FacebookStandIn".
 */
public class Request {
	private static final String TAG = "FacebookStandIn";

	private final Session mSession;
	private final Bitmap mPhoto;
	private final Callback mCallback;
	private final Bundle mParameters = new Bundle();

	private Request(Session session, Bitmap photo, Callback callback) {
		mSession = session;
		mPhoto = photo;
		mCallback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(session, image, callback);
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Request request = new Request(session, null, callback);
		request.mParameters.putString("message", message);
		return request;
	}

	/**
	 * The parameters sent with the request; "message" holds the text or the caption.
	 */
	public Bundle getParameters() {
		return mParameters;
	}

	/**
	 * Returns at once. Later, on the main thread, it logs "posted photo WxH: message",
	 * "posted status: message" or "refused duplicate status: message" and calls the callback.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String message = mParameters.getString("message", "");
				FacebookRequestError error = null;
				if (mPhoto != null) {
					Log.i(TAG, "posted photo " + mPhoto.getWidth() + "x" + mPhoto.getHeight()
							+ ": " + message);
				} else if (mSession != null && !mSession.mStatusesPosted.add(message)) {
					Log.i(TAG, "refused duplicate status: " + message);
					error = new FacebookRequestError();
				} else {
					Log.i(TAG, "posted status: " + message);
				}
				if (mCallback != null) {
					mCallback.onCompleted(new Response(Request.this, error));
				}
			}
		});
	}

	/**
	 * Told when a request has completed.
	 */
	public interface Callback {
		void onCompleted(Response response);
	}
}
