/*
 * Clears by reflection the static state the plug-in keeps: the four sync clients' cached
 * instances, the Drive and prefs caches, Box's store, the DB instance and its counter, the
 * provider's timestamp cache, NetReceiver's action and the auth shadow's consent flag.
 */
package de.ixsatro.tt.plugin.simplesync;

import com.box.androidsdk.content.BoxStore;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.box.BoxSync;
import de.ixsatro.tt.plugin.simplesync.clients.dropbox.DropboxSync;
import de.ixsatro.tt.plugin.simplesync.clients.googledrive.GoogleDriveSync;
import de.ixsatro.tt.plugin.simplesync.clients.msgraph.MSGraphSync;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.util.ReflectionHelpers;

/** Robolectric keeps the app's static fields from one test to the next; a test starts with them reset. */
final class AppStatics {
	private AppStatics() {
	}

	static void reset() {
		for (Class<?> type : new Class<?>[]{BoxSync.class, DropboxSync.class, GoogleDriveSync.class, MSGraphSync.class}) {
			// Each client class holds its instance in a static field named mInstance.
			ReflectionHelpers.setStaticField(type, "mInstance", null);
		}
		ReflectionHelpers.setStaticField(GoogleDriveSync.class, "sDrive", null);
		ReflectionHelpers.setStaticField(AbstractSync.class, "sPrefs", null);
		cloudstub.ShadowGoogleAuthUtil.consentNeeded = false;
		ReflectionHelpers.setStaticField(BoxStore.class, "sInstance", null);
		// The next line sets the SYNCHRONIZER counter back to 0 as well.
		ReflectionHelpers.setStaticField(DB.class, "instance", null);
		((AtomicInteger) ReflectionHelpers.getStaticField(DB.class, "SYNCHRONIZER")).set(0);
		ReflectionHelpers.setStaticField(SimpleSyncProvider.class, "sTimestampCache", null);
		NetReceiver.sAction = null;
	}
}
