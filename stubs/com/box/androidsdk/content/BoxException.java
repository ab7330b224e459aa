/*
 * Stand-in for the Box Android SDK's exception (the SDK is not served): a failed request with the
 * HTTP response code the Box API would give (404 for a missing item).
 */
package com.box.androidsdk.content;

public class BoxException extends Exception {
	private final int mResponseCode;

	public BoxException(String message, int responseCode) {
		super(message);
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
}
