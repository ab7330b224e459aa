/*
 * Tests the manual sync screen against Box. Each test binds the sync service for real, opens the
 * screen, loads the cloud metadata and synchronizes, reading every entry's status from the list
 * adapter. Helpers hold a host download behind a pair of latches and recreate the activity so that
 * a step runs while no screen exists; this shows that the fragment keeps the load and download
 * state. Other tests cover encrypted files, a new folder choice, cancelling between files, and an
 * upload on the service's worker thread that waits for the screen's lock.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.box.androidsdk.content.BoxStore;

import de.ixsatro.tt.host.HostApp;
import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.ManualSyncActivity.ManualSyncFragment.EntriesAdapter.EntryEntry;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BoxManualSyncTest extends HostTestBase {
	/**
	 * Kept so leave can tear the screen down; rotate replaces the activity it holds.
	 */
	private ActivityController<ManualSyncActivity> controller;
	/**
	 * Reassigned after each recreate, because the old instance is destroyed.
	 */
	private ManualSyncActivity activity;

	/** Leaving the screen releases the service's lock. */
	@After
	public void leave() {
		if (controller != null) controller.pause().stop().destroy();
		// Idling the main looper runs whatever the teardown posted before the next step goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private void openAndLoadMetadata() throws Exception {
		HostOs.bindForReal(SimpleSyncService.class, new Intent().putExtra("tt", true));
		// Closes any screen left from an earlier call, so a second call in the same test starts
		// from a new screen.
		leave();
		controller = Robolectric.buildActivity(ManualSyncActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SYNC_DOWN")).setup();
		activity = controller.get();
		final View load = activity.findViewById(R.id.download_cloud_metadata);
		HostOs.waitFor(load::isEnabled);
		load.performClick();
		// The folder button turning enabled marks the metadata load as finished.
		HostOs.waitFor(() -> activity.findViewById(R.id.select_folders).isEnabled());
	}

	/** The list's entries by name: status. */
	private Map<String, Integer> statuses() {
		shadowOf(Looper.getMainLooper()).idle();
		// The list carries header views, so the items are read from the wrapped adapter, which has
		// no header rows.
		final BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
		final Map<String, Integer> result = new TreeMap<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final EntryEntry entry = (EntryEntry) adapter.getItem(i);
			// Entries with the same name overwrite each other, and the later one wins.
			result.put(entry.mName, entry.mStatus);
		}
		return result;
	}

	private void synchronize() throws Exception {
		activity.findViewById(R.id.perform_synchronization).performClick();
		// A synchronization counts as over once the cancel button is disabled again.
		HostOs.waitFor(() -> !activity.findViewById(R.id.cancel).isEnabled());
	}

	@Test
	public void downloadsNewFilesAndNewerVersions() throws Exception {
		hostUploads(7, "Plan", "<plan>v1</plan>", 1000);
		final BoxStore.Item app = BoxStore.get().children("0").get(0);
		final BoxStore.Item plan = BoxStore.get().children(app.id).get(0);
		// another device changes Plan and adds Fresh
		Thread.sleep(5);
		plan.content = bytes("<plan>v2</plan>");
		plan.modifiedAt = new java.util.Date();
		BoxStore.get().createFile(app.id, "Fresh.p.psc", bytes("<fresh/>"));
		// The host already has a project called Fresh, so the downloaded file clashes with it by
		// name.
		HostApp.addProject(9, "p", "Fresh", 1, bytes("<other/>"));

		openAndLoadMetadata();
		final Map<String, Integer> expected = new TreeMap<>();
		// Plan and Fresh get different statuses before the sync, as the list reports them for a
		// known project and a new file.
		expected.put("Plan", 1);
		expected.put("Fresh", 5);
		assertEquals(expected, statuses());

		synchronize();
		assertEquals("<plan>v2</plan>", new String(HostApp.PROJECTS.get(7L).content, StandardCharsets.UTF_8));
		// name conflict toggle on: the new project gets a unique name
		final HostApp.Project fresh = HostApp.PROJECTS.get(10L);
		assertEquals("Fresh (2)", fresh.name);
		assertEquals("<fresh/>", new String(fresh.content, StandardCharsets.UTF_8));
		// After the download, Fresh's status moves from 5 to 7.
		assertEquals(7, (int) statuses().get("Fresh"));
	}

	@Test
	public void newFolderChoiceNeedsTheMetadataAgain() throws Exception {
		BoxStore.get().createFile(BoxStore.get().createFolder("0", APP_FOLDER).id, "Fresh.p.psc", bytes("<fresh/>"));
		openAndLoadMetadata();
		// Waiting until sync is enabled first shows that the folder choice is what disables it
		// again.
		HostOs.waitFor(() -> activity.findViewById(R.id.perform_synchronization).isEnabled());
		activity.findViewById(R.id.select_folders).performClick();
		final Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
		// An OK result with an empty intent is enough to count as a new folder choice.
		shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.findViewById(R.id.perform_synchronization).isEnabled());
		assertTrue(activity.findViewById(R.id.download_cloud_metadata).isEnabled());
	}

	@Test
	public void encryptedFilesNeedTheRightPassword() throws Exception {
		// Cloud type 2 with a password makes the upload encrypted, so Secret reaches the cloud as
		// a .pse file.
		AbstractSync.initPrefs(context).edit().putInt("file_type_in_cloud", 2).putString("password", "right").commit();
		hostUploads(8, "Secret", "<secret/>", 1000);
		final DB db = DB.get(context);
		db.clearAllTables();
		db.close();
		// With the DB and the host projects cleared, the cloud file looks new to this device and
		// the sync tries to download it.
		HostApp.PROJECTS.clear();

		AbstractSync.getPrefs().edit().putString("password", "wrong").commit();
		openAndLoadMetadata();
		synchronize();
		// With the wrong password, the entry ends with status 9, the wrong-password view is shown,
		// and no project reaches the host.
		assertEquals(9, (int) statuses().get("Secret"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wrong_pwd).getVisibility());
		assertEquals(0, HostApp.PROJECTS.size());

		// a file that breaks off before its header can't be deciphered: it is wiped, not handed on
		BoxStore.get().createFile(appFolderFiles().get(0).parentId, "Broken.p.pse", new byte[0]);
		AbstractSync.getPrefs().edit().putString("password", "right").commit();
		openAndLoadMetadata();
		// The button is clicked here instead of calling synchronize, because the failure dialog is
		// what signals the end.
		activity.findViewById(R.id.perform_synchronization).performClick();
		// the download ends as failed
		HostOs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("<secret/>", new String(HostApp.PROJECTS.get(1L).content, StandardCharsets.UTF_8));
		assertEquals(9, (int) statuses().get("Broken"));
		// Broken fails while Secret still arrives, so the host holds exactly one project.
		assertEquals(1, HostApp.PROJECTS.size());
	}

	/** Recreates the screen, as a rotation does; the step runs while no screen is attached. */
	private void rotate(Runnable whileDetached) {
		final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityPostDestroyed(Activity a) {
				whileDetached.run();
			}
			@Override public void onActivityCreated(Activity a, Bundle b) {}
			@Override public void onActivityStarted(Activity a) {}
			@Override public void onActivityResumed(Activity a) {}
			@Override public void onActivityPaused(Activity a) {}
			@Override public void onActivityStopped(Activity a) {}
			@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			@Override public void onActivityDestroyed(Activity a) {}
		};
		((Application) context).registerActivityLifecycleCallbacks(callbacks);
		controller.recreate();
		((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
		activity = controller.get();
	}

	/** The host holds the next download until release opens; the latch returned opens once it is held. */
	private static CountDownLatch holdDownloadUntil(CountDownLatch release) {
		final CountDownLatch held = new CountDownLatch(1);
		HostApp.beforeDownload = () -> {
			held.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		};
		return held;
	}

	/**
	 * Wraps HostOs.waitFor so that Runnable lambdas, which can't throw checked exceptions, can
	 * call it.
	 */
	private static void waitUntil(BooleanSupplier condition) {
		try {
			HostOs.waitFor(condition);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void rotationKeepsTheStateOfTheLoadAndTheDownload() throws Exception {
		BoxStore.get().createFile(BoxStore.get().createFolder("0", APP_FOLDER).id, "Fresh.p.psc", bytes("<fresh/>"));
		HostOs.bindForReal(SimpleSyncService.class, new Intent().putExtra("tt", true));
		controller = Robolectric.buildActivity(ManualSyncActivity.class, new Intent("de.ixsatro.tt.plugin.simplesync.SYNC_DOWN")).setup();
		activity = controller.get();
		final ManualSyncActivity.ManualSyncFragment fragment = (ManualSyncActivity.ManualSyncFragment)
				activity.getSupportFragmentManager().findFragmentByTag("manual_sync_fragment");
		HostOs.waitFor(() -> activity.findViewById(R.id.download_cloud_metadata).isEnabled());

		// the cloud data arrive while the screen is rotated: the service waits for the DB till then
		final DB db = DB.get(context);
		// The open transaction holds the service off the DB, so the metadata can't be stored until
		// the screen is gone.
		db.beginTransaction();
		activity.findViewById(R.id.download_cloud_metadata).performClick();
		rotate(() -> {
			// endTransaction runs inside the callback, on the same thread that began the
			// transaction, while no screen is attached.
			db.endTransaction();
			db.close();
			// Waiting here makes sure the metadata land before the new screen attaches; the
			// fragment found before the rotations is still the one queried afterwards.
			waitUntil(fragment::hasMetadata);
		});
		assertFalse(fragment.isInProgress());
		assertTrue(activity.findViewById(R.id.perform_synchronization).isEnabled());

		// rotated during the download, and the download ends while the screen is rotated
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch downloading = holdDownloadUntil(release);
		activity.findViewById(R.id.perform_synchronization).performClick();
		// Rotating only after the host holds the download puts the rotation in the middle of the
		// download.
		HostOs.waitFor(() -> downloading.getCount() == 0);
		rotate(() -> { });
		// On the new screen, a running download enables cancel and disables the folder and sync
		// buttons.
		assertTrue(activity.findViewById(R.id.cancel).isEnabled());
		assertFalse(activity.findViewById(R.id.select_folders).isEnabled());
		assertFalse(activity.findViewById(R.id.perform_synchronization).isEnabled());
		rotate(() -> {
			// The download is released and finishes while no screen exists.
			release.countDown();
			waitUntil(() -> !fragment.isDownloading());
		});
		assertFalse(fragment.isInProgress());
		assertFalse(activity.findViewById(R.id.cancel).isEnabled());
		assertEquals("<fresh/>", new String(HostApp.PROJECTS.get(1L).content, StandardCharsets.UTF_8));
	}

	@Test
	public void anUploadWaitsForTheScreensLockWithoutHoldingOffTheScreen() throws Exception {
		openAndLoadMetadata();
		hostRegisters(7, "Plan", "<plan/>", 1000);
		// the system runs the upload on the service's worker thread
		final SimpleSyncService service = Robolectric.buildService(SimpleSyncService.class).create().get();
		final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		final Thread upload = new Thread(() -> {
			try {
				handle.invoke(service, new Intent("de.ixsatro.tt.plugin.simplesync.SYNC_UP")
						.putExtra("app_id", 7L).putExtra("type", "p").putExtra("modified", 1000L));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		upload.start();
		// The WAITING state shows the upload blocked on the lock that the open screen holds.
		HostOs.waitFor(() -> upload.getState() == Thread.State.WAITING);
		// the screen's lock request (as when it binds again) gets through while the upload waits
		final Thread request = new Thread(service::lockAfterOnBind);
		request.start();
		// If the lock request were still blocked behind the upload after five seconds, the thread
		// would still be alive and the assertion would fail.
		request.join(5000);
		assertFalse(request.isAlive());
		// While the screen holds the lock, nothing has been uploaded.
		assertTrue(appFolderFiles().isEmpty());

		leave();
		// Cleared so the @After teardown doesn't destroy the screen a second time.
		controller = null;
		upload.join(10000);
		assertEquals("Plan.p.psc", appFolderFiles().get(0).name);
	}

	@Test
	public void cancelStopsBetweenFiles() throws Exception {
		final BoxStore.Item app = BoxStore.get().createFolder("0", APP_FOLDER);
		BoxStore.get().createFile(app.id, "First.p.psc", bytes("<a/>"));
		BoxStore.get().createFile(app.id, "Second.p.psc", bytes("<b/>"));
		openAndLoadMetadata();
		final CountDownLatch cancelled = new CountDownLatch(1);
		// Each download blocks in the host until the cancel has been confirmed.
		final CountDownLatch downloading = holdDownloadUntil(cancelled);
		activity.findViewById(R.id.perform_synchronization).performClick();
		HostOs.waitFor(() -> downloading.getCount() == 0);
		activity.findViewById(R.id.cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The held download is released only after the cancel is confirmed, so the cancel is
		// already in place before the next file is reached.
		cancelled.countDown();
		// The name conflict toggle turning enabled again shows that the screen is back to idle.
		HostOs.waitFor(() -> !activity.findViewById(R.id.cancel).isEnabled() && activity.findViewById(R.id.name_conflict_toggle).isEnabled());
		assertEquals(1, HostApp.PROJECTS.size());
		// Exactly one project arrives, and it is not Second.
		assertFalse(HostApp.PROJECTS.values().iterator().next().name.equals("Second"));
	}
}
