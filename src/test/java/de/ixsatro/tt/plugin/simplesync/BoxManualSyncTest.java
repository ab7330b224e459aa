package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BoxManualSyncTest extends HostTestBase {
	private ActivityController<ManualSyncActivity> controller;
	private ManualSyncActivity activity;

	/** Leaving the screen releases the service's lock. */
	@After
	public void leave() {
		if (controller != null) controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private void openAndLoadMetadata() throws Exception {
		HostOs.bindForReal(SimpleSyncService.class, new Intent().putExtra("tt", true));
		leave();
		controller = Robolectric.buildActivity(ManualSyncActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SYNC_DOWN")).setup();
		activity = controller.get();
		final View load = activity.findViewById(R.id.download_cloud_metadata);
		HostOs.waitFor(load::isEnabled);
		load.performClick();
		HostOs.waitFor(() -> activity.findViewById(R.id.select_folders).isEnabled());
	}

	/** The list's entries by name: status. */
	private Map<String, Integer> statuses() {
		shadowOf(Looper.getMainLooper()).idle();
		final BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
		final Map<String, Integer> result = new TreeMap<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final EntryEntry entry = (EntryEntry) adapter.getItem(i);
			result.put(entry.mName, entry.mStatus);
		}
		return result;
	}

	private void synchronize() throws Exception {
		activity.findViewById(R.id.perform_synchronization).performClick();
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
		HostApp.addProject(9, "p", "Fresh", 1, bytes("<other/>"));

		openAndLoadMetadata();
		final Map<String, Integer> expected = new TreeMap<>();
		expected.put("Plan", 1);
		expected.put("Fresh", 5);
		assertEquals(expected, statuses());

		synchronize();
		assertEquals("<plan>v2</plan>", new String(HostApp.PROJECTS.get(7L).content, StandardCharsets.UTF_8));
		// name conflict toggle on: the new project gets a unique name
		final HostApp.Project fresh = HostApp.PROJECTS.get(10L);
		assertEquals("Fresh (2)", fresh.name);
		assertEquals("<fresh/>", new String(fresh.content, StandardCharsets.UTF_8));
		assertEquals(7, (int) statuses().get("Fresh"));
	}

	@Test
	public void newFolderChoiceNeedsTheMetadataAgain() throws Exception {
		BoxStore.get().createFile(BoxStore.get().createFolder("0", APP_FOLDER).id, "Fresh.p.psc", bytes("<fresh/>"));
		openAndLoadMetadata();
		HostOs.waitFor(() -> activity.findViewById(R.id.perform_synchronization).isEnabled());
		activity.findViewById(R.id.select_folders).performClick();
		final Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.findViewById(R.id.perform_synchronization).isEnabled());
		assertTrue(activity.findViewById(R.id.download_cloud_metadata).isEnabled());
	}

	@Test
	public void encryptedFilesNeedTheRightPassword() throws Exception {
		AbstractSync.initPrefs(context).edit().putInt("file_type_in_cloud", 2).putString("password", "right").commit();
		hostUploads(8, "Secret", "<secret/>", 1000);
		final DB db = DB.get(context);
		db.clearAllTables();
		db.close();
		HostApp.PROJECTS.clear();

		AbstractSync.getPrefs().edit().putString("password", "wrong").commit();
		openAndLoadMetadata();
		synchronize();
		assertEquals(9, (int) statuses().get("Secret"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wrong_pwd).getVisibility());
		assertEquals(0, HostApp.PROJECTS.size());

		AbstractSync.getPrefs().edit().putString("password", "right").commit();
		openAndLoadMetadata();
		synchronize();
		assertEquals("<secret/>", new String(HostApp.PROJECTS.get(1L).content, StandardCharsets.UTF_8));
	}

	@Test
	public void cancelStopsBetweenFiles() throws Exception {
		final BoxStore.Item app = BoxStore.get().createFolder("0", APP_FOLDER);
		BoxStore.get().createFile(app.id, "First.p.psc", bytes("<a/>"));
		BoxStore.get().createFile(app.id, "Second.p.psc", bytes("<b/>"));
		openAndLoadMetadata();
		final CountDownLatch cancelled = new CountDownLatch(1);
		final CountDownLatch downloading = new CountDownLatch(1);
		HostApp.beforeDownload = () -> {
			downloading.countDown();
			try {
				cancelled.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		};
		activity.findViewById(R.id.perform_synchronization).performClick();
		HostOs.waitFor(() -> downloading.getCount() == 0);
		activity.findViewById(R.id.cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		cancelled.countDown();
		HostOs.waitFor(() -> !activity.findViewById(R.id.cancel).isEnabled() && activity.findViewById(R.id.name_conflict_toggle).isEnabled());
		assertEquals(1, HostApp.PROJECTS.size());
		assertFalse(HostApp.PROJECTS.values().iterator().next().name.equals("Second"));
	}
}
