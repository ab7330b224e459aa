/*
 * Stand-in for Dropbox's sign-in (a sign-in service is not rebuilt): signs in one fixed test
 * account and hands out a new token, which the Dropbox API stand-in accepts.
 */
package com.dropbox.core.android;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Auth {
	public static final String TEST_ACCOUNT = "dropbox.user@example.com";
	/** Every token handed out in this process. */
	public static final Set<String> ISSUED = Collections.synchronizedSet(new HashSet<>());
	private static String sToken;

	private Auth() {
	}

	public static void startOAuth2Authentication(Context context, String appKey) {
		sToken = "dbx-" + UUID.randomUUID();
		ISSUED.add(sToken);
	}

	/** The token of the last sign-in, once. */
	public static String getOAuth2Token() {
		final String token = sToken;
		sToken = null;
		return token;
	}

	public static String getUid() {
		return TEST_ACCOUNT;
	}
}
