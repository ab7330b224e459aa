package de.ixsatro.tt.plugin.simplesync.clients.googledrive;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import de.ixsatro.tt.plugin.simplesync.BaseActivity;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import java.util.Collections;

public final class GoogleDriveLoginActivity extends BaseActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(GoogleAccountCredential.usingOAuth2(this, Collections.singletonList(DriveScopes.DRIVE_FILE)).newChooseAccountIntent(), 3);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER stays unless the chooser returns an extras bundle, which is the only
		// case that gets RESULT_OK.
		setResult(RESULT_FIRST_USER);
		if ((resultCode == RESULT_OK) && (data != null)) {
			final Bundle extras = data.getExtras();
			if (extras != null) {
				setResult(RESULT_OK);
				// Creates the shared instance with project schedule support if none exists yet (an
				// existing instance keeps its earlier flag) and drops the earlier account's client.
				GoogleDriveSync.get(true).removeAccessData();
				AbstractSync.getPrefs().edit()
						.putString(GoogleDriveSync.ACCOUNT_GOOGLE_ACCOUNT, extras.getString(AccountManager.KEY_ACCOUNT_NAME))
						.putString(GoogleDriveSync.PREF_GDRIVE_SELECTED_ACCOUNT_NAME, extras.getString(AccountManager.KEY_ACCOUNT_NAME))
						.putString(GoogleDriveSync.PREF_GDRIVE_SELECTED_ACCOUNT_TYPE, extras.getString(AccountManager.KEY_ACCOUNT_TYPE))
						.apply();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		// Finishes for every result, including cancellation.
		finish();
	}
}
