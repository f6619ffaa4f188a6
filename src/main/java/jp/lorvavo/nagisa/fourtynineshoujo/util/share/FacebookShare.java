/*
 * Posts a text status, or a photo with a message, to Facebook through the SDK's Session API,
 * opening or restoring a session and requesting publish permission as needed. The constructor sets
 * up a UiLifecycleHelper and an active session and starts a login if the session is not open. The
 * host activity must forward onResume, onActivityResult, onSaveInstanceState and onDestroy to the
 * matching methods. upload and preparePublish store the text, bitmap and callback in fields, then
 * either post at once or request permission. Once the session reports OPENED_TOKEN_UPDATED,
 * onSessionStateChange posts from those stored fields, and requestCallback reports the result.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.util.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.Arrays;
import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.util.share.callback.ShareCallback;

public class FacebookShare {
    private static final String TAG = "ShareFacebook";
    /**
     * The only permission requested for posting; hasPublishPermission looks for the same string.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private UiLifecycleHelper mUiHelper;
    /**
     * mBitmap, mPostText and mShareCallback hold the pending post between the request and the
     * later session callback.
     */
    Bitmap mBitmap;
    String mPostText;
    ShareCallback mShareCallback;
    Activity mParentActivity;

    public FacebookShare(Activity activity, Bundle savedInstanceState) {
        this.mParentActivity = activity;
        this.mBitmap = null;
        this.mPostText = "";
        this.mShareCallback = null;

        // ステータス待ち受け開始
        mUiHelper = new UiLifecycleHelper(activity, statusCallback);
        mUiHelper.onCreate(savedInstanceState);

        // Reuses the process-wide active session if there is one; otherwise it restores one from
        // saved state or creates a new one, then makes it active.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null,
                        statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(activity);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened for
            // reading with it.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                Session.OpenRequest op = new Session.OpenRequest(activity);
                session.openForRead(op);
            }
        }
        // A session that is still not open goes through doLogin, which can start the login flow
        // from the parent activity.
        if (!session.isOpened()) {
            doLogin();
        }
    }

    public void setStatus(String text) {
        mPostText = text;
    }

    public void setStatus(String text, Bitmap bitmap) {
        mBitmap = bitmap;
        mPostText = text;
    }

    /**
     * Unlike preparePublish there is no empty-text check; with no active session nothing is posted
     * and no callback fires.
     */
    public void upload(String text, Bitmap bitmap, ShareCallback callback) {
        mPostText = text;
        mBitmap = bitmap;
        mShareCallback = callback;

        Session session = Session.getActiveSession();
        if (session != null) {
            if (hasPublishPermission()) {
                doPost();
            } else {
                // The permission result arrives through statusCallback, and doPost runs there once
                // the state becomes OPENED_TOKEN_UPDATED.
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mParentActivity, PERMISSIONS));
            }
        }
    }

    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    private Request.Callback requestCallback = new Request.Callback() {

        @Override
        public void onCompleted(Response response) {

            // A response with an error means nothing was posted.
            if (mShareCallback != null) {
                // Any response error is reported as ERROR_POST_FAILED; success always reports 0.
                if (response.getError() != null) {
                    mShareCallback.failed(ShareCallback.ERROR_POST_FAILED);
                } else {
                    mShareCallback.succeed(0);
                }
            }
        }
    };

    /**
     * セッションの状態が変化したときの処理。
     */
    private void onSessionStateChange(Session session, SessionState state,
                                      Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "TKC Logged in...");
        } else if (state.isClosed()) {
            Log.i(TAG, "TKC Looged out...");
        }
        // Cancel and authorization failures are only logged, so no ShareCallback method is called
        // in that case.
        if (exception instanceof FacebookOperationCanceledException
                || exception instanceof FacebookAuthorizationException) {
            Log.w(TAG, "error occured:" + exception.getMessage());
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            doPost();
        }
    }

    /**
     * Facebookにログインします。
     */
    private void doLogin() {
        Session session = Session.getActiveSession();
        // A closed session can't be reopened, so a new one is made active before openForRead; an
        // open session goes through openActiveSession with login UI allowed.
        if (!session.isOpened()) {
            if (session.isClosed()) {
                session = new Session(mParentActivity);
                Session.setActiveSession(session);
            }
            session.openForRead(new Session.OpenRequest(mParentActivity));
        } else {
            Session.openActiveSession(mParentActivity, true, statusCallback);
        }
    }

    /**
     * 公開アクセス権が有効かどうかを判定します。
     */
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null
                && session.getPermissions().contains("publish_actions");
    }

    /**
     * 投稿するメッセージをセットします。 AccessTokenが有効でない時は接続確立後に投稿する様にします。
     */
    public void preparePublish(String message, ShareCallback callback) {
        preparePublish(message, null, callback);
    }

    /**
     * 投稿するメッセージをセットします。 AccessTokenが有効でない時は接続確立後に投稿する様にします。
     */
    public void preparePublish(String message, Bitmap bitmap, ShareCallback callback) {
        mPostText = message;
        mBitmap = bitmap;
        mShareCallback = callback;

        // The fields are set before this check, so a rejected empty message still replaces the
        // stored bitmap and callback.
        if (mPostText == null || mPostText.length() == 0) {
            throw new IllegalArgumentException("message is empty.");
        }
        Session session = Session.getActiveSession();
        if (session != null) {
            if (hasPublishPermission()) {
                doPost();
            } else {
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mParentActivity, PERMISSIONS));
            }
        }
    }

    // Facebookに書き込みします。
    private void doPost() {
        Request request;
        // upload can store a null text, and in that case the post stops here with this exception.
        if (mPostText == null) {
            throw new NullPointerException();
        }
        // With a bitmap, a photo upload is sent and the "message" parameter set below goes with
        // it; without one, a status update carries the text.
        if (mBitmap != null) {
            request = Request.newUploadPhotoRequest(
                    Session.getActiveSession(), mBitmap, requestCallback);
        } else {
            request = Request.newStatusUpdateRequest(
                    Session.getActiveSession(), mPostText, requestCallback);
        }
        Bundle params = request.getParameters();
        params.putString("message", mPostText);
        // Runs asynchronously; requestCallback receives the response.
        request.executeAsync();
    }

    /**
     * コールバックを登録します。
     */
    public void acceptCallback() {
        Session session = Session.getActiveSession();
        // Relies on an active session, which the constructor always sets.
        session.addCallback(statusCallback);
    }

    /**
     * コールバックの登録を解除します。
     */
    public void declineCallback() {
        Session session = Session.getActiveSession();
        session.removeCallback(statusCallback);
    }

    /**
     * アクティブなセッションをoutStateに保存します。
     */
    public void saveActiveSession(Bundle outState) {
        Session session = Session.getActiveSession();
        // A later constructor call can restore this session from the same bundle through
        // Session.restoreSession.
        Session.saveSession(session, outState);
    }

    //------------------------------------------
    // Activityのコールバック
    //------------------------------------------
    public void onResume() {
        mUiHelper.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        mUiHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        mUiHelper.onSaveInstanceState(outState);
    }
}
