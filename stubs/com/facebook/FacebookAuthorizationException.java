// Stand-in for Facebook's SDK 3 class FacebookAuthorizationException. It does no network work.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
