// Stand-in for Facebook's SDK 3 class FacebookOperationCanceledException. It does no network work.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
