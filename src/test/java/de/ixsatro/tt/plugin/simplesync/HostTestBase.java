package de.ixsatro.tt.plugin.simplesync;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import com.box.androidsdk.content.BoxStore;


import de.ixsatro.tt.host.HostApp;
import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.box.BoxLoginActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test starts with the app's statics reset, the host app's providers registered, and Box
 * signed in and selected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	static final String PROVIDER = "content://de.ixsatro.tt.plugin.simplesync.SimpleSyncProvider/";
	static final String APP_FOLDER = "Project Schedule - SimpleSync";

	Context context;

	@Before
	public void resetAndSignIn() {
		AppStatics.reset();
		context = HostOs.context();
		HostOs.install();
		Robolectric.buildActivity(BoxLoginActivity.class).setup();
		AbstractSync.initPrefs(context).edit().putInt("selected_service", 1).commit();
	}

	/** The host registers a project with the plug-in. */
	void hostRegisters(long appId, String name, String content, long time) {
		HostApp.addProject(appId, "p", name, time, content.getBytes(StandardCharsets.UTF_8));
		final ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("app_time", time);
		context.getContentResolver().insert(Uri.parse(PROVIDER + "p/" + appId), values);
	}

	/** The host registers a project with the plug-in and hands it a SYNC_UP. */
	void hostUploads(long appId, String name, String content, long time) throws Exception {
		hostRegisters(appId, name, content, time);
		HostOs.startService(new Intent("de.ixsatro.tt.plugin.simplesync.SYNC_UP").setPackage(context.getPackageName())
				.putExtra("app_id", appId).putExtra("type", "p").putExtra("modified", time));
	}

	void hostDeletes(long appId) throws Exception {
		HostOs.startService(new Intent("de.ixsatro.tt.plugin.simplesync.DELETE").setPackage(context.getPackageName())
				.putExtra("_id", appId).putExtra("type", "p"));
	}

	/** The files of the Box app folder. */
	static java.util.List<BoxStore.Item> appFolderFiles() {
		for (BoxStore.Item folder : BoxStore.get().children("0")) {
			if (APP_FOLDER.equals(folder.name)) return BoxStore.get().children(folder.id);
		}
		return java.util.Collections.emptyList();
	}

	/** The service choice with the service picked and its login tapped; the login intent is next. */
	static ActivityController<SelectServiceActivity> chooseService(int service) {
		final ActivityController<SelectServiceActivity> controller = Robolectric.buildActivity(SelectServiceActivity.class,
				new Intent().putExtra("selected_service", 1)).setup();
		final SelectServiceActivity select = controller.get();
		((Spinner) select.findViewById(R.id.serviceSpinner)).setSelection(service);
		shadowOf(Looper.getMainLooper()).idle();
		select.findViewById(R.id.accountLogin).performClick();
		return controller;
	}

	/** The manual sync screen, run from loading the cloud data to the end of the download. */
	static ActivityController<ManualSyncActivity> manualSync() throws Exception {
		HostOs.bindForReal(SimpleSyncService.class, new Intent().putExtra("tt", true));
		final ActivityController<ManualSyncActivity> controller = Robolectric.buildActivity(ManualSyncActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SYNC_DOWN")).setup();
		final ManualSyncActivity activity = controller.get();
		HostOs.waitFor(() -> activity.findViewById(R.id.download_cloud_metadata).isEnabled());
		activity.findViewById(R.id.download_cloud_metadata).performClick();
		HostOs.waitFor(() -> activity.findViewById(R.id.perform_synchronization).isEnabled());
		activity.findViewById(R.id.perform_synchronization).performClick();
		HostOs.waitFor(() -> !activity.findViewById(R.id.cancel).isEnabled());
		return controller;
	}

	/** The cloud entry the plug-in keeps for project appId (type "p") in the given service. */
	CloudEntry cloudEntry(long appId, int service) {
		final DB db = DB.get(context);
		try {
			return db.getCloudEntry(db.getEntryProjectId(appId, 0), service);
		} finally {
			db.close();
		}
	}

	Cursor query(String path) {
		return context.getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, null);
	}
}
