/*
 * Stand-in for MSAL, Microsoft's sign-in library (a sign-in service is not rebuilt): it signs in
 * one fixed test account and hands out tokens that the Microsoft Graph stand-in accepts.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {
	interface CurrentAccountCallback {
		void onAccountLoaded(IAccount activeAccount);

		void onAccountChanged(IAccount priorAccount, IAccount currentAccount);

		void onError(MsalException exception);
	}

	interface SignOutCallback {
		void onSignOut();

		void onError(MsalException exception);
	}

	void getCurrentAccountAsync(CurrentAccountCallback callback);

	ICurrentAccountResult getCurrentAccount() throws MsalException, InterruptedException;

	void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);

	void signOut(SignOutCallback callback);

	boolean signOut() throws MsalException, InterruptedException;

	IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException, InterruptedException;
}
