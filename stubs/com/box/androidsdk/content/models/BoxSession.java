/*
 * Stand-in for the Box Android SDK's session (the SDK is not served). Its requests run on the
 * stand-in Box store and are refused (401) until Box's sign-in stand-in has stored auth info.
 */
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;

public class BoxSession {
	private final Context mContext;

	public BoxSession(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Signs in Box's one test account through the sign-in stand-in. */
	public void authenticate() throws BoxException {
		BoxAuthentication.getInstance().signIn(mContext);
	}

	/** Throws 401 unless a signed-in account is stored. */
	public void checkAuthenticated() throws BoxException {
		if (BoxAuthentication.getInstance().getStoredAuthInfo(mContext) == null) {
			throw new BoxException("Unauthorized", 401);
		}
	}
}
