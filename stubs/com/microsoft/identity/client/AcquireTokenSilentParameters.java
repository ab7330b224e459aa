/*
 * Stand-in for MSAL, Microsoft's sign-in library (a sign-in service is not rebuilt): it signs in
 * one fixed test account and hands out tokens that the Microsoft Graph stand-in accepts.
 */
package com.microsoft.identity.client;

import java.util.List;

public final class AcquireTokenSilentParameters {
	final IAccount mAccount;

	private AcquireTokenSilentParameters(IAccount account) {
		mAccount = account;
	}

	public static final class Builder {
		private IAccount mAccount;

		public Builder withScopes(List<String> scopes) {
			return this;
		}

		public Builder forAccount(IAccount account) {
			mAccount = account;
			return this;
		}

		public Builder fromAuthority(String authority) {
			return this;
		}

		public AcquireTokenSilentParameters build() {
			return new AcquireTokenSilentParameters(mAccount);
		}
	}
}
