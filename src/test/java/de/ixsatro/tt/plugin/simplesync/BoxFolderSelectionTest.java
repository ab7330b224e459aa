/*
 * Drives the Box folder chooser. It builds an app folder holding A (with A1 inside) and B, opens
 * the chooser in single or multiple choice mode, and clicks rows by folder name. Single choice
 * stores the clicked folder as the upload target and returns its path from the app folder down.
 * Multiple choice stores the clicked folders as download folders, and a manual sync then lists
 * files from those folders only.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.box.androidsdk.content.BoxStore;

import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BoxFolderSelectionTest extends HostTestBase {
	/**
	 * Folder items created by open, kept so the assertions can compare their ids.
	 */
	private BoxStore.Item a, a1, b;

	private SelectCloudFolderActivity open(boolean singleChoice) throws Exception {
		final BoxStore.Item app = BoxStore.get().createFolder("0", APP_FOLDER);
		a = BoxStore.get().createFolder(app.id, "A");
		a1 = BoxStore.get().createFolder(a.id, "A1");
		b = BoxStore.get().createFolder(app.id, "B");
		final SelectCloudFolderActivity activity = Robolectric.buildActivity(SelectCloudFolderActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SELECT_FOLDER").putExtra("select_folder_single_choice", singleChoice))
				.setup().get();
		final ListView list = activity.findViewById(R.id.folder_list);
		// Four rows stand for the app folder, A, A1 and B, so waiting for all four means the tree
		// has loaded before any click.
		HostOs.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		return activity;
	}

	/**
	 * Finds the row whose Dir has the given name and clicks it; if no row matches, it throws an
	 * AssertionError carrying that name.
	 */
	private static void click(ListView list, String name) {
		for (int pos = 0; pos < list.getCount(); pos++) {
			if (name.equals(((de.ixsatro.tt.plugin.simplesync.clients.Dir) list.getItemAtPosition(pos)).getName())) {
				// performItemClick needs a row view, so one is built from the adapter with no view
				// to recycle.
				list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
				return;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void singleChoiceStoresUploadFolderAndReturnsItsPath() throws Exception {
		final SelectCloudFolderActivity activity = open(true);
		click(activity.findViewById(R.id.folder_list), "A1");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Arrays.asList(APP_FOLDER, "A", "A1"), shadowOf(activity).getResultIntent().getStringArrayListExtra("path"));

		hostUploads(7, "Plan", "<project/>", 1000);
		assertEquals("Plan.p.psc", BoxStore.get().children(a1.id).get(0).name);
	}

	@Test
	public void multipleChoiceStoresDownloadFolders() throws Exception {
		final SelectCloudFolderActivity activity = open(false);
		final ListView list = activity.findViewById(R.id.folder_list);
		click(list, APP_FOLDER);
		click(list, "A");
		click(list, "B");
		// The app folder was clicked as well, yet only A and B end up in the stored download set.
		assertEquals(new HashSet<>(Arrays.asList(a.id, b.id)), AbstractSync.getSync().getCloudDownloadDirIds());

		// manual sync lists the chosen folders only
		BoxStore.get().createFile(b.id, "InB.p.psc", new byte[1]);
		// B's parent is the app folder, so InApp lies outside the chosen folders and must not be
		// listed.
		BoxStore.get().createFile(BoxStore.get().item(b.id).parentId, "InApp.p.psc", new byte[1]);
		assertEquals("InB", ((CloudEntry) AbstractSync.getSync().downloadCloudEntries().get(0)).mName);
		assertEquals(1, AbstractSync.getSync().downloadCloudEntries().size());
	}
}
