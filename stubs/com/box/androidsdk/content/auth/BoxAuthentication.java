/*
 * Stand-in for Box's sign-in (a sign-in service is not rebuilt): signs in one fixed test account
 * with a new token and keeps that auth info in the app's preferences, where
 * getStoredAuthInfo finds it.
 */
package com.box.androidsdk.content.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.box.androidsdk.content.BoxStore;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class BoxAuthentication {
	public static final String TEST_ACCOUNT = "box.user@example.com";
	private static final BoxAuthentication INSTANCE = new BoxAuthentication();

	public static BoxAuthentication getInstance() {
		return INSTANCE;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("box_auth", Context.MODE_PRIVATE);
	}

	/** The stored accounts with their tokens, or null when nobody is signed in. */
	public Map<String, String> getStoredAuthInfo(Context context) {
		final Map<String, String> info = new TreeMap<>();
		for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) info.put(e.getKey(), (String) e.getValue());
		return info.isEmpty() ? null : info;
	}

	public void signIn(Context context) {
		final String token = "box-" + UUID.randomUUID();
		BoxStore.get().tokens.add(token);
		prefs(context).edit().clear().putString(TEST_ACCOUNT, token).commit();
	}
}
