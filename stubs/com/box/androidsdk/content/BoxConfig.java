/*
 * Stand-in for the Box Android SDK's configuration (the SDK is not served): the app's client id
 * and secret, which the sign-in stand-in does not check.
 */
package com.box.androidsdk.content;

public final class BoxConfig {
	public static String CLIENT_ID;
	public static String CLIENT_SECRET;

	private BoxConfig() {
	}
}
