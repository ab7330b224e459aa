/*
 * Signs the user in to a Microsoft account through MSAL and records the Microsoft Graph id of that
 * account. The single-account client is built from the raw msal_config resource; its callbacks
 * then load the current account, sign it out if one is present, and start an interactive sign-in.
 * On success, the access token is used to fetch the /me profile on a background thread, and the
 * profile's id is stored in the preferences under "ms_graph_account" before finishing with
 * RESULT_OK. Cancelling finishes with RESULT_CANCELED, and every error path goes through
 * returnException.
 */
package de.ixsatro.tt.plugin.simplesync.clients.msgraph;

import android.content.Intent;
import android.os.Bundle;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import de.ixsatro.tt.plugin.simplesync.BaseActivity;
import de.ixsatro.tt.plugin.simplesync.R;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Convert2Diamond")
public class MSGraphLoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Building the client is asynchronous, so onCreate returns at once and the whole flow runs
		// in the nested callbacks below.
		PublicClientApplication.createSingleAccountPublicClientApplication(this, R.raw.msal_config, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {

			@Override
			public void onCreated(final ISingleAccountPublicClientApplication application) {
				application.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
					@Override
					public void onAccountLoaded(final IAccount activeAccount) {
						// an account still signed in is signed out first, so the user can pick one
						if (activeAccount != null) {
							application.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
								@Override
								public void onSignOut() {
									signIn();
								}

								@Override
								public void onError(final MsalException exception) {
									returnException(exception);
								}
							});
						} else {
							signIn();
						}
					}

					private void signIn() {
						// A null login hint leaves the account choice to the user; the token in
						// the result is what returnMe sends to Graph.
						application.signIn(MSGraphLoginActivity.this, null, MSGraphConstants.SCOPES, new AuthenticationCallback() {
							@Override
							public void onSuccess(IAuthenticationResult authenticationResult) {
								returnMe(authenticationResult);
							}

							@Override
							public void onError(MsalException exception) {
								returnException(exception);
							}

							@Override
							public void onCancel() {
								setResult(RESULT_CANCELED);
								finish();
							}
						});
					}

					// Left empty: the flow is driven only by onAccountLoaded, so an account change
					// reported here starts nothing.
					@Override
					public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {

					}

					@Override
					public void onError(MsalException exception) {
						returnException(exception);
					}
				});
			}

			@Override
			public void onError(MsalException exception) {
				returnException(exception);
			}
		});
	}

	private void returnException(final Exception pException) {
		pException.printStackTrace();
		// The exception goes back to the caller as a Serializable extra named "stacktrace", under
		// the result code RESULT_FIRST_USER.
		setResult(RESULT_FIRST_USER, new Intent().putExtra("stacktrace", pException));
		finish();
	}

	private void returnMe(final IAuthenticationResult authenticationResult) {
		final String accessToken = authenticationResult.getAccessToken();
		final Request request = new Request.Builder()
				.addHeader("Authorization", "Bearer " + accessToken)
				.url("https://graph.microsoft.com/v1.0/me").build();

		// OkHttp's execute blocks until the reply arrives, and Android forbids network calls on
		// the main thread, so the request runs on its own thread.
		new Thread() {
			@Override
			public void run() {
				// Try-with-resources closes the response on every path, which releases the
				// connection even when an exception is thrown.
				try (final Response response = new OkHttpClient().newCall(request).execute()) {
					// A non-2xx status is turned into a SyncException, so it ends up in the same
					// error path as I/O and JSON failures.
					if (!response.isSuccessful()) {
						throw new SyncException(response.message());
					}
					final ResponseBody responseBody = response.body();
					if (responseBody != null) {
						final String string = responseBody.string();
						final JSONObject json = new JSONObject(string);
						// Only the profile's "id" field is kept; apply saves it in the background
						// without blocking this thread.
						getPrefs().edit().putString("ms_graph_account", json.getString("id")).apply();
						setResult(RESULT_OK);
						finish();
					}
				} catch (IOException | JSONException | SyncException e) {
					returnException(e);
				}
			}
		}.start();
	}
}
