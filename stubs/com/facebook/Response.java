// Stand-in for Facebook's SDK 3 class Response. It does no network work.
package com.facebook;

/**
 * The answer to a Request, with the error when Graph refused it.
 */
public class Response {
	private final Request mRequest;
	private final FacebookRequestError mError;

	Response(Request request, FacebookRequestError error) {
		mRequest = request;
		mError = error;
	}

	/**
	 * Null when the request was carried out.
	 */
	public FacebookRequestError getError() {
		return mError;
	}
}
