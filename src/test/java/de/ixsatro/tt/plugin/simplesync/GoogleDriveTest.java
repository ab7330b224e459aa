/*
 * Runs the plugin against a local Drive server reached through the redirected Google APIs host,
 * with Google auth shadowed so tests can demand consent or drop the issued tokens. signIn goes
 * through the service choice, the Drive login activity and the account chooser. finishSignIn
 * presses finish and stores service 3; the two are split so a consent screen can come between
 * them. The tests cover uploads, versions in a chosen subfolder, trashed items, a switch of
 * account, and consent at sign-in and during an upload.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cloudstub.DriveServer;
import cloudstub.ShadowGoogleAuthUtil;

import de.ixsatro.tt.host.CloudRedirect;
import de.ixsatro.tt.host.HostApp;
import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.Dir;
import de.ixsatro.tt.plugin.simplesync.clients.googledrive.GoogleDriveLoginActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GoogleDriveTest extends HostTestBase {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own server.
	 */
	private final DriveServer drive = new DriveServer();
	private ActivityController<ManualSyncActivity> manualSync;

	@Before
	public void startDrive() throws Exception {
		CloudRedirect.to(drive.start(), "www.googleapis.com");
	}

	@After
	public void stopDrive() {
		if (manualSync != null) manualSync.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		drive.stop();
	}

	private static String text(byte[] content) {
		return new String(content, StandardCharsets.UTF_8);
	}

	private DriveServer.Item appFolder() {
		// Scans the root's children by name and returns null when no app folder exists, which lets
		// the clear test show that it was removed.
		for (DriveServer.Item item : drive.children(DriveServer.ROOT)) if (APP_FOLDER.equals(item.name)) return item;
		return null;
	}

	/** Sign-in through the settings screens: the account chooser returns an account. */
	private SelectServiceActivity signIn() throws Exception {
		return signIn("user@example.com");
	}

	private SelectServiceActivity signIn(String account) throws Exception {
		final SelectServiceActivity select = chooseService(3).get();
		final Intent login = shadowOf(select).getNextStartedActivityForResult().intent;
		final GoogleDriveLoginActivity googleLogin = Robolectric.buildActivity(GoogleDriveLoginActivity.class, login).setup().get();
		// The login activity starts the account chooser, whose result comes back with the account
		// name and the type com.google.
		final Intent chooser = shadowOf(googleLogin).getNextStartedActivityForResult().intent;
		shadowOf(googleLogin).receiveResult(chooser, Activity.RESULT_OK, new Intent()
				.putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
		assertEquals(Activity.RESULT_OK, shadowOf(googleLogin).getResultCode());
		shadowOf(select).receiveResult(login, Activity.RESULT_OK, null);
		return select;
	}

	private void finishSignIn(SelectServiceActivity select) throws Exception {
		// The finish button turns enabled only after the test login has run.
		HostOs.waitFor(() -> select.findViewById(R.id.finishButton).isEnabled());
		select.findViewById(R.id.finishButton).performClick();
		AbstractSync.getPrefs().edit().putInt("selected_service", 3).commit();
	}

	@Test
	public void signInUploadManualSyncAndDelete() throws Exception {
		finishSignIn(signIn());
		hostUploads(7, "Plan", "<plan>v1</plan>", 1000);
		// The item is kept so the next upload can be shown to change this same item in place.
		final DriveServer.Item plan = drive.children(appFolder().id).get(0);
		assertEquals("Plan.p.psc", plan.name);
		hostUploads(7, "Plan", "<plan>v2</plan>", 2000);
		assertEquals(1, drive.children(appFolder().id).size());
		assertEquals("<plan>v2</plan>", text(plan.content));

		drive.add("Fresh.p.psc", "application/octet-stream", appFolder().id, "<fresh/>".getBytes(StandardCharsets.UTF_8));
		manualSync = manualSync();
		// Fresh arrives in the host as project 8, after project 7.
		assertEquals("<fresh/>", text(HostApp.PROJECTS.get(8L).content));

		hostDeletes(7);
		// The delete removes Plan only, and Fresh stays.
		assertEquals(Collections.singletonList("Fresh.p.psc"), names(drive.children(appFolder().id)));

		AbstractSync.getSync().clearAppFolder();
		// Clearing the cloud removes the app folder itself from the root.
		assertEquals(null, appFolder());
	}

	private static List<String> names(List<DriveServer.Item> items) {
		final java.util.ArrayList<String> names = new java.util.ArrayList<>();
		for (DriveServer.Item item : items) names.add(item.name);
		return names;
	}

	@Test
	public void newVersionKeepsItsParentFolder() throws Exception {
		finishSignIn(signIn());
		// The app folder has to exist before Sub can be created in it.
		AbstractSync.getSync().prepareAppFolder();
		final DriveServer.Item sub = drive.add("Sub", DriveServer.FOLDER, appFolder().id, null);
		AbstractSync.getSync().setCloudUploadDirId(sub.id);
		hostUploads(7, "Plan", "<plan>v1</plan>", 1000);
		hostUploads(7, "Plan", "<plan>v2</plan>", 2000);
		assertEquals(1, drive.children(sub.id).size());
		assertEquals("<plan>v2</plan>", text(drive.children(sub.id).get(0).content));
		// The DB row for service 3 keeps the parent folder id in mPath, so the new version stays
		// in Sub.
		assertEquals(sub.id, cloudEntry(7, 3).mPath);
	}

	@Test
	public void trashedFoldersAndFilesAreLeftOut() throws Exception {
		finishSignIn(signIn());
		final AbstractSync sync = AbstractSync.getSync();
		sync.prepareAppFolder();
		final DriveServer.Item kept = drive.add("Kept", DriveServer.FOLDER, appFolder().id, null);
		final DriveServer.Item binned = drive.add("Binned", DriveServer.FOLDER, appFolder().id, null);
		// Binned is trashed, and Dead inside Kept is trashed as well.
		binned.trashed = true;
		drive.add("Live.p.psc", "application/octet-stream", kept.id, new byte[2]);
		drive.add("Dead.p.psc", "application/octet-stream", kept.id, new byte[2]).trashed = true;

		final Dir root = sync.loadFolders();
		// Only Kept appears in the tree, because the trashed folder is left out.
		assertEquals(1, root.getSubDirs().size());
		assertEquals("Kept", ((Dir) root.getSubDirs().get(0)).getName());

		sync.setCloudDownloadDirIds(new HashSet<>(Arrays.asList(kept.id, binned.id)));
		final List<?> entries = sync.downloadCloudEntries();
		assertEquals(1, entries.size());
		assertEquals("Live", ((CloudEntry) entries.get(0)).mName);
		// The trashed folder is dropped from the stored download set, and Dead is not listed.
		assertEquals(Collections.singleton(kept.id), sync.getCloudDownloadDirIds());
	}

	@Test
	public void anotherAccountGetsTheNextUpload() throws Exception {
		finishSignIn(signIn());
		hostUploads(7, "Plan", "<plan/>", 1000);
		finishSignIn(signIn("other@example.com"));
		hostUploads(8, "Other", "<other/>", 1000);
		DriveServer.Item other = null;
		for (DriveServer.Item item : drive.items.values()) if ("Other.p.psc".equals(item.name)) other = item;
		// The file and its parent folder both belong to the new account, so the upload did not use
		// the first account's folder.
		assertEquals("other@example.com", other.owner);
		assertEquals("other@example.com", drive.items.get(other.parents.get(0)).owner);
	}

	@Test
	public void consentOpensTheConsentScreenAtSignIn() throws Exception {
		// An app folder that already holds a file makes the repeated test login report data in the
		// cloud.
		drive.add("Plan.p.psc", "application/octet-stream", drive.add(APP_FOLDER, DriveServer.FOLDER, DriveServer.ROOT, null).id, new byte[2]);
		ShadowGoogleAuthUtil.consentNeeded = true;
		final SelectServiceActivity select = signIn();
		// The consent screen is started in the background, so the test waits for it to appear.
		HostOs.waitFor(() -> shadowOf(select).peekNextStartedActivityForResult() != null);
		final Intent consent = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(ShadowGoogleAuthUtil.ACTION_CONSENT, consent.getAction());
		// Consent is turned off before the result comes back, so the repeated test login succeeds.
		ShadowGoogleAuthUtil.consentNeeded = false;
		shadowOf(select).receiveResult(consent, Activity.RESULT_OK, null);
		// the login is tested again: it finds the data already in the cloud
		finishSignIn(select);
		assertTrue(shadowOf(select).getResultIntent().getBooleanExtra("has_data_in_cloud", false));
	}

	@Test
	public void consentNeededInAnUploadRemovesTheAccount() throws Exception {
		finishSignIn(signIn());
		ShadowGoogleAuthUtil.consentNeeded = true;
		// With the issued tokens gone, the upload needs a new token, and getting one now requires
		// consent.
		ShadowGoogleAuthUtil.ISSUED.clear();
		hostUploads(7, "Plan", "<plan/>", 1000);
		assertFalse(AbstractSync.getPrefs().contains("google_drive_user_account"));
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = shadowOf(nm).getNotification(2);
		assertEquals(context.getString(R.string.access_data_invalid_title), shadowOf(notification).getContentTitle().toString());
		assertEquals("de.ixsatro.tt.plugin.simplesync.SYNC", shadowOf(notification.contentIntent).getSavedIntent().getAction());

		// with no account stored, the next upload asks to sign in again too, and a new sign-in gets it through
		nm.cancelAll();
		hostUploads(8, "Audit", "<audit/>", 1000);
		assertEquals(context.getString(R.string.access_data_invalid_title), shadowOf(shadowOf(nm).getNotification(2)).getContentTitle().toString());
		ShadowGoogleAuthUtil.consentNeeded = false;
		finishSignIn(signIn());
		hostUploads(8, "Audit", "<audit>v2</audit>", 2000);
		// Only Audit is in the app folder: Plan's upload never arrived, and Audit holds its second
		// content.
		assertEquals(Collections.singletonList("Audit.p.psc"), names(drive.children(appFolder().id)));
		assertEquals("<audit>v2</audit>", text(drive.children(appFolder().id).get(0).content));
	}
}
