package de.ixsatro.tt.plugin.simplesync;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.box.androidsdk.content.auth.BoxAuthentication;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import java.util.Map;

/**
 * Base of the sync screens: the "sync" preferences, the cloud services by id (1 Box, 2 Dropbox,
 * 3 Google Drive, 4 OneDrive) and their apps, and the account each login stored.
 */
public abstract class BaseActivity extends SiSyActivity {
	/** The cloud services' own apps, by service id - 1. */
	protected static final String[] SERVICES_PACKAGE_NAMES = {"com.box.android", "com.dropbox.android",
			"com.google.android.apps.docs", "com.microsoft.skydrive"};

	protected SharedPreferences getPrefs() {
		return AbstractSync.initPrefs(this);
	}

	protected int getNumberOfServices() {
		return SERVICES_PACKAGE_NAMES.length;
	}

	protected boolean isValidServiceId(int service) {
		return service > 0 && service <= getNumberOfServices();
	}

	protected boolean hasCloudServiceApp(int service) {
		return isValidServiceId(service)
				&& getPackageManager().getLaunchIntentForPackage(SERVICES_PACKAGE_NAMES[service - 1]) != null;
	}

	protected void installCloudServiceApp(int service) {
		if (!isValidServiceId(service)) return;
		final String pkg = SERVICES_PACKAGE_NAMES[service - 1];
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}

	protected void showNoNetworkDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.no_network_title).setMessage(R.string.no_network_msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The account the service's login stored, or null when nobody is signed in there.
	 */
	protected String getStoredEmailForService(int service) {
		final SharedPreferences prefs = getPrefs();
		switch (service) {
			case 1:
				final Map<String, String> box = BoxAuthentication.getInstance().getStoredAuthInfo(this);
				return box == null || box.isEmpty() ? null : box.keySet().iterator().next();
			case 2:
				return prefs.getString("dropbox_account", null);
			case 3:
				return prefs.getString("google_drive_account", null);
			case 4:
				return prefs.getString("ms_graph_account", null);
			default:
				return null;
		}
	}
}
