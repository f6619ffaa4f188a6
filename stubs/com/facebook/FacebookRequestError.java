// Stand-in for Facebook's SDK 3 class FacebookRequestError. It does no network work.
package com.facebook;

/**
 * Why Graph refused a request.
 */
public class FacebookRequestError {
	FacebookRequestError() {
	}
}
