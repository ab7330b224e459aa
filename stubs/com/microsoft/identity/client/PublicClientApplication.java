/*
 * Stand-in for MSAL, Microsoft's sign-in library (a sign-in service is not rebuilt): it signs in
 * one fixed test account and hands out tokens that the Microsoft Graph stand-in accepts.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The signed-in account and its token are kept in the app's "msal" preferences.
 */
public final class PublicClientApplication implements ISingleAccountPublicClientApplication {
	public static final String TEST_ACCOUNT = "graph.user@example.com";
	/** Every token handed out in this process. */
	public static final Set<String> ISSUED = Collections.synchronizedSet(new HashSet<>());
	private final SharedPreferences mPrefs;

	private PublicClientApplication(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences("msal", Context.MODE_PRIVATE);
	}

	/**
	 * The resource id is ignored and the listener is called at once, while MSAL builds the
	 * application from that configuration file.
	 */
	public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
			ISingleAccountApplicationCreatedListener listener) {
		listener.onCreated(new PublicClientApplication(context));
	}

	public static ISingleAccountPublicClientApplication createSingleAccountPublicClientApplication(Context context,
			int configFileResourceId) throws MsalException, InterruptedException {
		return new PublicClientApplication(context);
	}

	private IAccount account() {
		return mPrefs.contains("account") ? new IAccount() {} : null;
	}

	@Override
	public void getCurrentAccountAsync(CurrentAccountCallback callback) {
		callback.onAccountLoaded(account());
	}

	@Override
	public ICurrentAccountResult getCurrentAccount() {
		final IAccount account = account();
		return () -> account;
	}

	@Override
	public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
		// Shows no sign-in screen and ignores activity, hint and scopes, unlike MSAL's interactive
		// sign-in.
		final String token = "msal-" + UUID.randomUUID();
		ISSUED.add(token);
		mPrefs.edit().putString("account", TEST_ACCOUNT).putString("token", token).commit();
		callback.onSuccess(() -> token);
	}

	@Override
	public void signOut(SignOutCallback callback) {
		signOut();
		callback.onSignOut();
	}

	@Override
	public boolean signOut() {
		mPrefs.edit().clear().commit();
		return true;
	}

	@Override
	public IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException {
		final String token = mPrefs.getString("token", null);
		if (parameters.mAccount == null || token == null) throw new MsalUiRequiredException("No account signed in");
		return () -> token;
	}
}
