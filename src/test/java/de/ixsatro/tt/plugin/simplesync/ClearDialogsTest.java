/*
 * Checks the two clear actions on the main settings screen. After an upload, each test waits for
 * the chosen button, confirms its dialog, and expects project 7's DB entry to be gone and the sync
 * directory to be empty. Clearing the DB leaves the cloud file in place, while clearing the cloud
 * also removes the app folder from the Box root.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.box.androidsdk.content.BoxStore;

import de.ixsatro.tt.host.HostOs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClearDialogsTest extends HostTestBase {
	private void confirm(int button) throws Exception {
		hostUploads(7, "Plan", "<project/>", 1000);
		HostOs.bindForReal(SimpleSyncService.class, new Intent().putExtra("tt", true));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SYNC")).setup().get();
		// The screen enables the button only once it is ready, so the test waits before clicking.
		HostOs.waitFor(() -> main.findViewById(button).isEnabled());
		main.findViewById(button).performClick();
		// Idling lets the dialog appear before its positive button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final DB db = DB.get(context);
		try {
			assertNull(db.getEntry(7, 0));
		} finally {
			db.close();
		}
		assertEquals(0, context.getDir("sync", Context.MODE_PRIVATE).listFiles().length);
	}

	@Test
	public void clearDbEmptiesTablesAndFolders() throws Exception {
		confirm(R.id.clear_db);
		// Only local data is cleared, so the cloud file survives.
		assertEquals(1, appFolderFiles().size());
	}

	@Test
	public void clearCloudAlsoDeletesTheAppFolder() throws Exception {
		confirm(R.id.clear_cloud);
		// The cloud clear finishes in the background, so the test waits for the root to empty
		// instead of asserting at once.
		HostOs.waitFor(() -> BoxStore.get().children("0").isEmpty());
	}
}
