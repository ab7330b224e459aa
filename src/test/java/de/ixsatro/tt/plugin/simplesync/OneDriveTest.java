/*
 * Runs the Microsoft Graph client against a GraphServer stub, to which CloudRedirect tunnels
 * graph.microsoft.com before each test. signIn goes through the settings and login screens the way
 * a user would, then uploads arrive through the host helpers of HostTestBase. The tests check the
 * stub's items, recorded chunk ranges and deleted flags, together with the plug-in's prefs and
 * cloud entries. The manual sync screen is kept in a field so the teardown can destroy it before
 * the server stops.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cloudstub.GraphServer;

import com.microsoft.identity.client.PublicClientApplication;

import de.ixsatro.tt.host.CloudRedirect;
import de.ixsatro.tt.host.HostApp;
import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.Dir;
import de.ixsatro.tt.plugin.simplesync.clients.msgraph.MSGraphLoginActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OneDriveTest extends HostTestBase {
	/**
	 * JUnit makes a new instance per test, so each test starts with its own empty drive.
	 */
	private final GraphServer graph = new GraphServer();
	private ActivityController<ManualSyncActivity> manualSync;

	@Before
	public void startGraph() throws Exception {
		CloudRedirect.tunnel(graph, "graph.microsoft.com");
	}

	@After
	public void stopGraph() throws Exception {
		// The screen is destroyed and the main looper idled before the stub stops, so work still
		// queued runs while the server answers.
		if (manualSync != null) manualSync.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		graph.stop();
	}

	/**
	 * Returns null when the drive root has no item with the app folder name; tests use that to
	 * check the folder was never made or was removed.
	 */
	private GraphServer.Item appFolder() {
		for (GraphServer.Item item : graph.children(GraphServer.ROOT)) if (APP_FOLDER.equals(item.name)) return item;
		return null;
	}

	/** Sign-in and test login through the settings screens; the drive has no app folder yet. */
	private void signIn() throws Exception {
		// Spinner position 4 is the Graph service; tapping its login starts MSGraphLoginActivity
		// for a result, which is picked up next.
		final SelectServiceActivity select = chooseService(4).get();
		final Intent login = shadowOf(select).getNextStartedActivityForResult().intent;
		final MSGraphLoginActivity msLogin = Robolectric.buildActivity(MSGraphLoginActivity.class, login).setup().get();
		HostOs.waitFor(msLogin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(msLogin).getResultCode());
		assertEquals(GraphServer.ACCOUNT_ID, AbstractSync.getPrefs().getString("ms_graph_account", null));
		// The login result goes back to the settings screen, which then runs its test login until
		// the finish button is enabled.
		shadowOf(select).receiveResult(login, Activity.RESULT_OK, null);
		HostOs.waitFor(() -> select.findViewById(R.id.finishButton).isEnabled());
		select.findViewById(R.id.finishButton).performClick();
		// The extra defaults to true here, so false must be set by the screen: the drive has no
		// app folder yet.
		assertFalse(shadowOf(select).getResultIntent().getBooleanExtra("has_data_in_cloud", true));
		// The base setup stored service 1 (Box); the later uploads need 4.
		AbstractSync.getPrefs().edit().putInt("selected_service", 4).commit();
	}

	private static String text(byte[] content) {
		return new String(content, StandardCharsets.UTF_8);
	}

	@Test
	public void signInUploadManualSyncAndDelete() throws Exception {
		signIn();
		hostUploads(7, "Plan", "<plan>v1</plan>", 1000);
		// the app folder was created on the 404
		final GraphServer.Item plan = graph.children(appFolder().id).get(0);
		assertEquals("Plan.p.psc", plan.name);
		// A second upload of project 7 overwrites the same item: the folder still holds one file,
		// and the item fetched after the first upload now has the v2 content.
		hostUploads(7, "Plan", "<plan>v2</plan>", 2000);
		assertEquals(1, graph.children(appFolder().id).size());
		assertEquals("<plan>v2</plan>", text(plan.content));

		// A file placed straight into the cloud is pulled down by the manual sync and arrives in
		// the host as project 8.
		graph.add("Fresh.p.psc", appFolder().id, false, "<fresh/>".getBytes(StandardCharsets.UTF_8));
		manualSync = manualSync();
		assertEquals("<fresh/>", text(HostApp.PROJECTS.get(8L).content));

		hostDeletes(7);
		assertTrue(plan.deleted);
		assertEquals(1, graph.children(appFolder().id).size());

		// clearAppFolder removes the app folder itself, not only its files.
		AbstractSync.getSync().clearAppFolder();
		assertEquals(null, appFolder());
	}

	@Test
	public void largeFileGoesInChunksToTheChosenFolder() throws Exception {
		signIn();
		// The app folder must exist before a subfolder can be added to it, and uploads then go to
		// that subfolder.
		AbstractSync.getSync().prepareAppFolder();
		final GraphServer.Item folder = graph.add("Big", appFolder().id, true, null);
		AbstractSync.getSync().setCloudUploadDirId(folder.id);
		// 4,000,000 'x' chars are 4,000,000 UTF-8 bytes; in chunks of 327,680 bytes, twelve full
		// ones cover 3,932,160 bytes and a thirteenth carries the last 67,840, which gives the two
		// ranges checked below.
		final char[] big = new char[4000000];
		Arrays.fill(big, 'x');
		hostUploads(7, "Huge", new String(big), 1000);
		assertEquals(13, graph.chunkRanges.size());
		assertEquals("bytes 0-327679/4000000", graph.chunkRanges.get(0));
		assertEquals("bytes 3932160-3999999/4000000", graph.chunkRanges.get(12));
		final GraphServer.Item huge = graph.children(folder.id).get(0);
		assertArrayEquals(new String(big).getBytes(StandardCharsets.UTF_8), huge.content);
		// The cloud entry for project 7 under service 4 keeps the id of the uploaded item.
		assertEquals(huge.id, cloudEntry(7, 4).mId);
	}

	@Test
	public void foldersAcrossPagesAndDroppedDownloadFolders() throws Exception {
		signIn();
		final AbstractSync sync = AbstractSync.getSync();
		sync.prepareAppFolder();
		// The tree is A holding A1, B holding three files, and C; loadFolders returns the three as
		// root subdirs, with A first and its one child.
		final GraphServer.Item a = graph.add("A", appFolder().id, true, null);
		final GraphServer.Item b = graph.add("B", appFolder().id, true, null);
		graph.add("C", appFolder().id, true, null);
		graph.add("A1", a.id, true, null);
		for (int i = 0; i < 3; i++) graph.add("File" + i + ".p.psc", b.id, false, new byte[1]);
		final Dir root = sync.loadFolders();
		assertEquals(3, root.getSubDirs().size());
		assertEquals(1, ((Dir) root.getSubDirs().get(0)).getSubDirs().size());

		// A is chosen for download and then deleted in the stub, so only B's three files come back
		// and A is dropped from the stored download folders.
		sync.setCloudDownloadDirIds(new HashSet<>(Arrays.asList(a.id, b.id)));
		graph.items.get(a.id).deleted = true;
		// Graph's UTC times, with milliseconds or without, are read as they are in any zone
		graph.children(b.id).get(0).modified = new Date(1700000000000L);
		// The second file carries 123 ms, the case with milliseconds in the Graph time.
		graph.children(b.id).get(1).modified = new Date(1700000000123L);
		// The default zone is saved and restored in the finally block so later tests keep their
		// zone; Berlin is off UTC, so a time read as local would shift by hours.
		final TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		final List<?> entries;
		try {
			entries = sync.downloadCloudEntries();
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(3, entries.size());
		// Each entry's mTime must equal the stub's modified millis exactly, the 123 ms included.
		for (Object entry : entries) assertEquals(graph.items.get(((CloudEntry) entry).mId).modified.getTime(), ((CloudEntry) entry).mTime);
		assertEquals(Collections.singleton(b.id), sync.getCloudDownloadDirIds());
	}

	@Test
	public void signInWithGraphUnreachableOffersTheBugReport() throws Exception {
		// With the stub stopped the login cannot reach Graph and finishes with RESULT_FIRST_USER;
		// its result intent is handed on so the settings screen shows the bug report button.
		graph.stop();
		final SelectServiceActivity select = chooseService(4).get();
		final Intent login = shadowOf(select).getNextStartedActivityForResult().intent;
		final MSGraphLoginActivity msLogin = Robolectric.buildActivity(MSGraphLoginActivity.class, login).setup().get();
		HostOs.waitFor(msLogin::isFinishing);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(msLogin).getResultCode());
		shadowOf(select).receiveResult(login, Activity.RESULT_FIRST_USER, shadowOf(msLogin).getResultIntent());
		assertTrue(select.findViewById(R.id.send_bug_report).isShown());
	}

	@Test
	public void refusedTokenRemovesTheAccessData() throws Exception {
		signIn();
		// Clearing ISSUED makes the signed-in token refused, so the next upload drops
		// ms_graph_account and never creates the app folder.
		PublicClientApplication.ISSUED.clear();
		hostUploads(7, "Plan", "<plan/>", 1000);
		assertFalse(AbstractSync.getPrefs().contains("ms_graph_account"));
		assertEquals(null, appFolder());
	}
}
