/*
 * Runs the plugin against a local Dropbox server: both Dropbox API hosts are redirected to it
 * before each test, and it is stopped after any manual sync screen has been torn down. signIn goes
 * through the service choice, the login activity and the finish button, with a file already in the
 * root so that the finish reports data in the cloud. The tests cover switching from Box, uploads
 * and renamed conflicts, manual sync, deleting, banned versions, the folder tree, a refused token
 * and an unreachable server.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import cloudstub.DropboxServer;

import de.ixsatro.tt.host.CloudRedirect;
import de.ixsatro.tt.host.HostApp;
import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.Dir;
import de.ixsatro.tt.plugin.simplesync.clients.dropbox.DropboxLoginActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DropboxTest extends HostTestBase {
	/**
	 * JUnit builds a new test instance for each test, so every test gets a fresh server.
	 */
	private final DropboxServer dropbox = new DropboxServer();
	private ActivityController<ManualSyncActivity> manualSync;

	@Before
	public void startDropbox() throws Exception {
		// start returns the server's address, and both the API and the content host are sent
		// there.
		CloudRedirect.to(dropbox.start(), "api.dropboxapi.com", "content.dropboxapi.com");
	}

	@After
	public void stopDropbox() {
		// The screen is destroyed and the main looper drained before the server goes down.
		if (manualSync != null) manualSync.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		dropbox.stop();
	}

	/** Sign-in and test login through the settings screens; the root already holds a file. */
	private ActivityController<SelectServiceActivity> signIn() throws Exception {
		// The root file makes the finish report data in the cloud, and a later manual sync
		// downloads it as project Old.
		dropbox.putFile("/Old.p.psc", "<old/>".getBytes(StandardCharsets.UTF_8));
		// Service number 2 is the same number stored as selected_service below and passed to
		// isBannedId.
		final ActivityController<SelectServiceActivity> controller = chooseService(2);
		final SelectServiceActivity select = controller.get();
		final Intent login = shadowOf(select).getNextStartedActivityForResult().intent;
		final DropboxLoginActivity dropboxLogin = Robolectric.buildActivity(DropboxLoginActivity.class, login).setup().get();
		// The login activity finishes with OK as soon as it is set up.
		assertEquals(Activity.RESULT_OK, shadowOf(dropboxLogin).getResultCode());
		// The login result is handed back to the choice screen by hand.
		shadowOf(select).receiveResult(login, Activity.RESULT_OK, null);
		HostOs.waitFor(() -> select.findViewById(R.id.finishButton).isEnabled());
		select.findViewById(R.id.finishButton).performClick();
		assertTrue(shadowOf(select).getResultIntent().getBooleanExtra("has_data_in_cloud", false));
		// With selected_service set to 2, later host uploads go to this server.
		AbstractSync.getPrefs().edit().putInt("selected_service", 2).commit();
		return controller;
	}

	@Test
	public void switchFromBoxClearsTheSyncDataAndTheNextUploadMakesOneFile() throws Exception {
		hostUploads(7, "Plan", "<plan>box</plan>", 1000);
		HostOs.bindForReal(SimpleSyncService.class, new Intent().putExtra("tt", true));
		// The sign-in screen is torn down, and the looper drained, before the next upload.
		signIn().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		hostUploads(7, "Plan", "<plan>v2</plan>", 2000);
		hostUploads(7, "Plan", "<plan>v3</plan>", 3000);
		// Entry keys are lower-cased paths, so Plan is found under /plan.p.psc.
		assertEquals("<plan>v3</plan>", new String(dropbox.entries.get("/plan.p.psc").content, StandardCharsets.UTF_8));
		// The two entries are Old and one Plan file, which v3 overwrote in place.
		assertEquals(2, dropbox.entries.size());
	}

	@Test
	public void signInUploadManualSyncAndDelete() throws Exception {
		signIn();
		hostUploads(7, "Plan", "<plan>v1</plan>", 1000);
		assertEquals("<plan>v1</plan>", new String(dropbox.entries.get("/plan.p.psc").content, StandardCharsets.UTF_8));
		hostUploads(7, "Plan", "<plan>v2</plan>", 2000);
		assertEquals("<plan>v2</plan>", new String(dropbox.entries.get("/plan.p.psc").content, StandardCharsets.UTF_8));
		assertEquals(2, dropbox.entries.size());

		// another device adds a file with a taken name: it is renamed
		hostUploads(8, "Plan", "<other/>", 1000);
		// The clash is resolved by putting " (1)" before the last extension.
		assertEquals("<other/>", new String(dropbox.entries.get("/plan.p (1).psc").content, StandardCharsets.UTF_8));

		manualSync = manualSync();
		final HeaderViewListAdapter list = (HeaderViewListAdapter) ((ListView) manualSync.get().findViewById(R.id.list)).getAdapter();
		// Three rows are shown, for Old, Plan and the renamed Plan.
		assertEquals(3, list.getWrappedAdapter().getCount());
		// The root's Old file arrives in the host as project 9, after projects 7 and 8.
		assertEquals("<old/>", new String(HostApp.PROJECTS.get(9L).content, StandardCharsets.UTF_8));
		assertEquals("Old", HostApp.PROJECTS.get(9L).name);

		hostDeletes(7);
		assertNull(dropbox.entries.get("/plan.p.psc"));
		// The server records deleted paths, so the test can tell a delete apart from a file that
		// never existed.
		assertTrue(dropbox.deleted.containsKey("/plan.p.psc"));
	}

	/**
	 * Opens the DB, reads the ban for service 2 and the given rev, and always closes the DB again.
	 */
	private boolean banned(String rev) {
		final DB db = DB.get(context);
		try {
			return db.isBannedId(2, rev);
		} finally {
			db.close();
		}
	}

	/** A newer cloud version of Plan, a second later, as Dropbox keeps times to the second. */
	private String newerPlan(String content) {
		final DropboxServer.Entry plan = dropbox.putFile("/plan.p.psc", content.getBytes(StandardCharsets.UTF_8));
		plan.modified = new java.util.Date(plan.modified.getTime() + 1000);
		// The rev is returned because bans are stored by rev.
		return plan.rev;
	}

	@Test
	public void aBannedVersionIsUnbannedOnceItIsGone() throws Exception {
		signIn();
		hostUploads(7, "Plan", "<plan>v1</plan>", 1000);
		// the host no longer has the project: it refuses the newer version, which is banned
		HostApp.PROJECTS.remove(7L);
		final String refused = newerPlan("<plan>v2</plan>");
		manualSync = manualSync();
		// The manual sync tries to hand v2 to the host, the host refuses it, and its rev is
		// banned.
		assertTrue(banned(refused));
		manualSync.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		// v3 replaces v2, so the banned rev no longer exists in the cloud and the next manual sync
		// drops the ban.
		newerPlan("<plan>v3</plan>");
		manualSync = manualSync();
		assertFalse(banned(refused));
	}

	@Test
	public void folderTreeAcrossPagesAndDeletedDownloadFolderDropped() throws Exception {
		signIn();
		dropbox.addFolder("/Work/Sub");
		dropbox.addFolder("/Home");
		dropbox.addFolder("/Zeta");
		dropbox.putFile("/Home/Inhome.p.psc", new byte[3]);
		final AbstractSync sync = AbstractSync.getSync();
		// The app folder is prepared before the tree is loaded.
		sync.prepareAppFolder();
		final Dir root = sync.loadFolders();
		final HashSet<String> ids = new HashSet<>();
		final HashSet<String> names = new HashSet<>();
		for (Object o : root.getSubDirs()) {
			ids.add(((Dir) o).getId());
			names.add(((Dir) o).getName());
		}
		// Ids are the lower-cased paths while names keep their case; Sub sits below Work, not
		// among the root's direct children.
		assertEquals(new HashSet<>(Arrays.asList("/work", "/home", "/zeta")), ids);
		assertEquals(new HashSet<>(Arrays.asList("/Work", "/Home", "/Zeta")), names);

		sync.setCloudDownloadDirIds(new HashSet<>(Arrays.asList("/home", "/zeta")));
		// Zeta is deleted after being chosen, so the next listing must cope with a download folder
		// that is gone.
		dropbox.delete("/Zeta");
		assertEquals("Inhome", ((CloudEntry) sync.downloadCloudEntries().get(0)).mName);
		// Listing the files drops the missing folder from the stored download set.
		assertEquals(Collections.singleton("/home"), sync.getCloudDownloadDirIds());

		// clearing the cloud deletes the download folders' files
		sync.clearAppFolder();
		// Clearing the cloud deletes the files in download folders but keeps the folders
		// themselves.
		assertNull(dropbox.entries.get("/home/inhome.p.psc"));
		assertTrue(dropbox.entries.containsKey("/home"));
	}

	@Test
	public void refusedTokenRemovesTheAccessData() throws Exception {
		signIn();
		// Clearing the issued tokens makes the server refuse the stored token.
		com.dropbox.core.android.Auth.ISSUED.clear();
		hostUploads(7, "Plan", "<plan/>", 1000);
		assertFalse(AbstractSync.getPrefs().contains("dropbox_access_token"));
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = shadowOf(nm).getNotification(2);
		assertEquals(context.getString(R.string.access_data_invalid_title), shadowOf(notification).getContentTitle().toString());
		// Tapping the notification opens the main settings screen's action.
		assertEquals("de.ixsatro.tt.plugin.simplesync.SYNC", shadowOf(notification.contentIntent).getSavedIntent().getAction());

		// signing in again passes the test login, and the next upload is sent
		signIn();
		hostUploads(7, "Plan", "<plan>v2</plan>", 2000);
		assertEquals("<plan>v2</plan>", new String(dropbox.entries.get("/plan.p.psc").content, StandardCharsets.UTF_8));
	}

	@Test
	public void refusedTokenInTheFolderChoiceAsksToLogIn() throws Exception {
		signIn();
		com.dropbox.core.android.Auth.ISSUED.clear();
		final SelectCloudFolderActivity activity = Robolectric.buildActivity(SelectCloudFolderActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SELECT_FOLDER")).setup().get();
		HostOs.waitFor(() -> {
			final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("please_login");
			// The choice counts as asking for a login once the please_login fragment is added.
			return dialog != null && dialog.isAdded();
		});
	}

	@Test
	public void unreachableCloudKeepsTheUploadAndSaysSo() throws Exception {
		signIn();
		// Stopping the server after sign-in leaves the upload with no host to reach.
		dropbox.stop();
		hostUploads(7, "Plan", "<plan/>", 1000);
		final Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertEquals(context.getString(R.string.msg_unknown_host_title), shadowOf(notification).getContentTitle().toString());
		// The failed upload stays queued as one file in the upload directory for a later try.
		assertEquals(1, context.getDir("upload", Context.MODE_PRIVATE).listFiles().length);
	}
}
