/*
 * Outcome codes and the two methods through which the share and sign-in tasks report results;
 * success codes are non-negative and error codes negative.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.util.share.callback;

public interface ShareCallback {
	public static final int RESULT_OK = 0;
	
	// succeeded
	public static final int RESULT_POST_SUCCESSED = 1;
	public static final int RESULT_AUTH_SUCCESSED = 2;
	
	// error
	public static final int ERROR_POST_FAILED = -1;
	public static final int ERROR_AUTH_ERROR = -2;
	public static final int ERROR_POST_ERROR = -3;
	
	public abstract void succeed(int resultCode);
	public abstract void failed(int resultCode);
}
