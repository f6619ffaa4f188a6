/*
 * Posts an image with text to Twitter through twitter4j, and runs the OAuth sign-in that such
 * posts need. startTwitterAuthorize fetches a request token and opens its authorization URL in a
 * browser. Once the app has the verifier from the callback URL, getAccessToken trades it for an
 * access token, which is saved to private SharedPreferences. Each upload overload reads that saved
 * token on a background thread, builds a fresh uploader with it, and reports to its listener on
 * the main thread. The request token and the auth listener are instance state shared by the two
 * sign-in steps, so both steps must run on the same instance, in that order.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.util.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.callback.ShareCallback;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

public class TwitterShare {
    /**
     * Preferences file holding the access token; storeAccessToken writes both keys below and
     * loadAccessToken reads them back.
     */
    private static final String PREF_NAME = "twitter_access_token";
    private static final String TOKEN = "token";
    private static final String TOKEN_SECRET = "token_secret";

    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    // 認証処理用
    private Twitter mTwitter;
    /**
     * Set by startTwitterAuthorize and read by getAccessToken, which needs this same request token
     * to complete the exchange.
     */
    private RequestToken mTwitterRequestToken;

    public String twitterShareCallbackUrl;
    
    Context mContext;
    
    File mFile;
    String mTweetText;
    
    ShareCallback mShareCallback;
    
    /**
     * Listener for both sign-in steps; it is called without a null check, so the listener passed
     * to startTwitterAuthorize must be non-null.
     */
    private ShareCallback mTwitterAuthCallback;

    public TwitterShare(Context context) {
        mContext = context;
        
        mFile = null;
        mTweetText = "";
        mShareCallback = null;
        
        // Built once with the consumer key and, if one is saved, the access token; both sign-in
        // steps go through this client.
        mTwitter = getTwitterInstance(context);

        // 認証後にコールバックを受け取るURL
        this.twitterShareCallbackUrl = context.getString(R.string.twitter_share_callback_scheme) + "://" + context.getString(R.string.twitter_share_callback_host);
    }

    /**
     * Returns at once; the outcome reaches listener on the main thread as succeed(RESULT_OK) or
     * failed(ERROR_POST_FAILED). The task works from this call's arguments, so a second call made
     * before the first has finished does not change what the first posts or whom it tells.
     */
    public void upload(final String message, final File file, final ShareCallback listener) {
        mTweetText = message;
        mFile = file;
        mShareCallback = listener;

        AsyncTask<Void, Void, Boolean> asyncUpload = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = true;

                // Read here rather than taken from mTwitter, so a token saved after construction
                // is picked up; with no saved token the listener gets ERROR_POST_FAILED.
                AccessToken accessToken = loadAccessToken(mContext);
                if (accessToken == null) {
                    return false;
                }
                // A new uploader is made for each call, set to post through Twitter itself with
                // the stored token pair.
                ConfigurationBuilder builder = new ConfigurationBuilder()
                    .setOAuthConsumerKey(TWITTER_CONSUMER_KEY)
                    .setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET)
                    .setOAuthAccessToken(accessToken.getToken())
                    .setOAuthAccessTokenSecret(accessToken.getTokenSecret())
                    .setMediaProvider("TWITTER");

                Configuration conf = builder.build();
                ImageUpload upload = new ImageUploadFactory(conf).getInstance();

                try {
                    // Only TwitterException is turned into a false result; any other exception is
                    // not caught here.
                    upload.upload(file, message);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result){
                if (result){
                    if (listener != null){
                        listener.succeed(ShareCallback.RESULT_OK);
                    }
                } else {
                    if (listener != null){
                        listener.failed(ShareCallback.ERROR_POST_FAILED);
                    }
                }
                // Clears the shared fields once the outcome has been delivered.
                mTweetText = null;
                mFile = null;
                mShareCallback = null;
            }
        };

        asyncUpload.execute();
    }

    public void upload(final String message, final InputStream is, final ShareCallback listener) {
    	// A null stream falls back to the File overload with a null file, so the result still
    	// reaches listener through the same path.
    	if(is == null) {
    		upload(message, (File)null, listener);
    		return;
    	}
        mTweetText = message;
        mShareCallback = listener;

        AsyncTask<Void, Void, Boolean> asyncUpload = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                AccessToken accessToken = loadAccessToken(mContext);
                if(accessToken == null) {
                	return false;
                }
                ConfigurationBuilder builder = new ConfigurationBuilder()
                    .setOAuthConsumerKey(TWITTER_CONSUMER_KEY)
                    .setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET)
                    .setOAuthAccessToken(accessToken.getToken())
                    .setOAuthAccessTokenSecret(accessToken.getTokenSecret())
                    .setMediaProvider("TWITTER");
                
                Configuration conf = builder.build();
                ImageUpload upload = new ImageUploadFactory(conf).getInstance();
                
                try {
                    // The stream is sent under the fixed name "file_name" and must stay readable
                    // until the background task reaches this call, which happens after upload has
                    // returned.
                    upload.upload("file_name", is, message);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result){
                if (result){
                    if (listener != null){
                        listener.succeed(ShareCallback.RESULT_OK);
                    }
                } else {
                    if (listener != null){
                        listener.failed(ShareCallback.ERROR_POST_FAILED);
                    }
                }
                mTweetText = null;
                mFile = null;
                mShareCallback = null;
            }
        };

        asyncUpload.execute();
    }


    /**
     * Static so that callers without an instance get a client with the same consumer credentials
     * and any saved access token.
     */
    public static Twitter getTwitterInstance(Context context) {
        TwitterFactory twitterFactory = new TwitterFactory();
        Twitter twitter = twitterFactory.getInstance();

        twitter.setOAuthConsumer(TwitterShare.TWITTER_CONSUMER_KEY, TwitterShare.TWITTER_CONSUMER_SECRET);

        if (hasAccessToken(context)) {
            twitter.setOAuthAccessToken(loadAccessToken(context));
        }

        return twitter;
    }

    public static void storeAccessToken(Context context, AccessToken accessToken) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Stores both parts of the pair under PREF_NAME; loadAccessToken treats the token as
        // absent unless both parts are present.
        editor.putString(TOKEN, accessToken.getToken()).commit();
        editor.putString(TOKEN_SECRET, accessToken.getTokenSecret()).commit();
    }

    public static AccessToken loadAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String token = prefs.getString(TOKEN, null);
        String tokenSecret = prefs.getString(TOKEN_SECRET, null);

        // Either part missing, for example before the first sign-in, means there is no usable
        // token.
        if (null == token || null == tokenSecret) {
            return null;
        }

        return new AccessToken(token, tokenSecret);
    }

    public static boolean hasAccessToken(Context context) {
        return loadAccessToken(context) != null;
    }

    /**
     * First sign-in step: the authorization page returns to twitterShareCallbackUrl, after which
     * getAccessToken is called with the verifier. If no URL can be obtained, listener gets
     * failed(ERROR_AUTH_ERROR); otherwise nothing is reported until getAccessToken finishes.
     */
    public void startTwitterAuthorize(ShareCallback listener) {
        mTwitterAuthCallback = listener;

        AsyncTask<Void, Void, String> twitterAuthorizeUrlTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url = null;

                try {
                    // Kept in a field because getAccessToken must use this exact request token.
                    mTwitterRequestToken = mTwitter.getOAuthRequestToken(twitterShareCallbackUrl);
                    url = mTwitterRequestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    e.printStackTrace();
                }

                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                if (null != url) {
                    // ブラウザ起動
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(intent);
                } else {
                    mTwitterAuthCallback.failed(ShareCallback.ERROR_AUTH_ERROR);
                }
            }
        };
        twitterAuthorizeUrlTask.execute();
    }

    /**
     * Second sign-in step: verifier comes from the callback URL, and startTwitterAuthorize must
     * already have set mTwitterRequestToken and mTwitterAuthCallback on this instance.
     */
    public void getAccessToken(String verifier) {
        AsyncTask<String, Void, AccessToken> twitterGetAccessTokenTask = new AsyncTask<String, Void, AccessToken>() {

            @Override
            protected AccessToken doInBackground(String... params) {
                AccessToken accessToken = null;
                try {
                    accessToken = mTwitter.getOAuthAccessToken(mTwitterRequestToken, params[0]);
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                return accessToken;
            }

            @Override
            protected void onPostExecute(AccessToken result) {
                if (result != null) {
                    // Saves the token before reporting success, so a later upload finds it in the
                    // preferences.
                    successTwitterOAuth(result);

                    mTwitterAuthCallback.succeed(ShareCallback.RESULT_AUTH_SUCCESSED);
                } else {
                    mTwitterAuthCallback.failed(ShareCallback.ERROR_AUTH_ERROR);
                }
            }
        };
        twitterGetAccessTokenTask.execute(verifier);
    }

    private void successTwitterOAuth(AccessToken accessToken) {
        storeAccessToken(mContext, accessToken);
        
    }

    /**
     * Returns the value built in the constructor from the scheme and host resources.
     */
    public String getCallbackUrl() {
        return this.twitterShareCallbackUrl;
    }
}
