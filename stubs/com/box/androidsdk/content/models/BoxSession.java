/*
 * Stand-in for the Box Android SDK's session (the SDK is not served). Its requests run on the
 * stand-in Box store and are refused (401) without auth info from Box's sign-in stand-in whose
 * token the store accepts.
 */
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxStore;
import com.box.androidsdk.content.auth.BoxAuthentication;

import java.util.Map;

public class BoxSession {
	private final Context mContext;

	public BoxSession(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Signs in Box's one test account through the sign-in stand-in. */
	public void authenticate() throws BoxException {
		BoxAuthentication.getInstance().signIn(mContext);
	}

	/** Throws 401 unless a signed-in account is stored whose token Box accepts. */
	public void checkAuthenticated() throws BoxException {
		final Map<String, String> info = BoxAuthentication.getInstance().getStoredAuthInfo(mContext);
		if (info == null || !BoxStore.get().tokens.containsAll(info.values())) {
			throw new BoxException("Unauthorized", 401);
		}
	}
}
