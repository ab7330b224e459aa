package de.ixsatro.tt.plugin.simplesync.clients.box;

import android.os.Bundle;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxSession;

import de.ixsatro.tt.plugin.simplesync.BaseActivity;

/**
 * Signs in to Box; the auth info that Box keeps is what BoxSync.isOk and the stored account read.
 * Finishes with RESULT_OK, or RESULT_CANCELED when the sign-in fails.
 */
public final class BoxLoginActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
		BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
		try {
			new BoxSession(this).authenticate();
			setResult(RESULT_OK);
		} catch (BoxException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
