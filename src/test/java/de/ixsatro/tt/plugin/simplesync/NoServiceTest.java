/*
 * Checks what happens when no cloud service is chosen: the manual sync screen finishes at once and
 * posts notification 2, whose content intent opens the SYNC settings. The folder choice also
 * finishes and starts the settings, and a delete from the host still runs through the service.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NoServiceTest extends HostTestBase {
	@Test
	public void withNoServiceTheScreensLeadToTheSettingsAndDeleteEnds() throws Exception {
		// The base setup picked Box; removing the key leaves no service selected at all.
		AbstractSync.getPrefs().edit().remove("selected_service").commit();
		// The notification permission is granted so the plug-in's notification is posted and can
		// be read back from the shadow manager.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		HostOs.bindForReal(SimpleSyncService.class, new Intent().putExtra("tt", true));

		final ActivityController<ManualSyncActivity> manual = Robolectric.buildActivity(ManualSyncActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SYNC_DOWN")).setup();
		assertTrue(manual.get().isFinishing());
		manual.pause().stop().destroy();
		// Notification id 2 is the one that carries the invalid-access-data title.
		final Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertEquals(context.getString(R.string.access_data_invalid_title), shadowOf(notification).getContentTitle().toString());
		assertEquals("de.ixsatro.tt.plugin.simplesync.SYNC", shadowOf(notification.contentIntent).getSavedIntent().getAction());

		final SelectCloudFolderActivity folders = Robolectric.buildActivity(SelectCloudFolderActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SELECT_FOLDER")).setup().get();
		assertTrue(folders.isFinishing());
		assertEquals("de.ixsatro.tt.plugin.simplesync.SYNC", shadowOf(folders).getNextStartedActivity().getAction());

		// With no service this delete only has to run through without throwing; nothing is checked
		// after it.
		hostDeletes(7);
	}
}
