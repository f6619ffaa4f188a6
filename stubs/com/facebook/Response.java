// Stand-in for Facebook's SDK 3 class Response. It does no network work.
package com.facebook;

/**
 * The answer to a Request; it carries nothing but the request it answers.
 */
public class Response {
	private final Request mRequest;

	Response(Request request) {
		mRequest = request;
	}
}
