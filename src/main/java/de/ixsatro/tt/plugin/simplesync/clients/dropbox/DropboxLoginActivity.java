package de.ixsatro.tt.plugin.simplesync.clients.dropbox;

import android.os.Bundle;

import com.dropbox.core.android.Auth;

import de.ixsatro.tt.plugin.simplesync.BaseActivity;
import de.ixsatro.tt.plugin.simplesync.SiSyApp;

/**
 * Signs in to Dropbox and stores the token and account that DropboxSync reads. Finishes with
 * RESULT_OK, or RESULT_CANCELED when the sign-in gives no token.
 */
public final class DropboxLoginActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		final String token = Auth.getOAuth2Token();
		if (token != null) {
			DropboxSync.get(SiSyApp.get().hasTT()).removeAccessData();
			getPrefs().edit().putString("dropbox_access_token", token).putString("dropbox_account", Auth.getUid()).apply();
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
