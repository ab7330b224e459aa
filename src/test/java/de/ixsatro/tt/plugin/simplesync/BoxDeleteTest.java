/*
 * Checks deleting a synced project on Box in three cases. A direct delete removes only that
 * project's cloud file and its DB entry. An offline delete waits for the alarm set when the
 * network returns. A queued delete that keeps failing is retried by alarms until they stop, and
 * the cloud file is left in place.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.ixsatro.tt.host.HostOs;

import org.junit.Test;

public class BoxDeleteTest extends HostTestBase {
	@Test
	public void deleteRemovesCloudFileAndRows() throws Exception {
		hostUploads(7, "Plan", "<project/>", 1000);
		// Project 8 gives the folder a second file, so the test can show that only project 7's
		// file goes.
		hostUploads(8, "Other", "<project/>", 1000);
		hostDeletes(7);
		assertEquals(1, appFolderFiles().size());
		assertEquals("Other.p.psc", appFolderFiles().get(0).name);
		final DB db = DB.get(context);
		try {
			assertNull(db.getEntry(7, 0));
			assertNull(db.getCloudEntry(db.getEntryProjectId(7, 0), 1));
		} finally {
			db.close();
		}
	}

	@Test
	public void offlineDeleteIsQueuedUntilTheNetworkReturns() throws Exception {
		hostUploads(7, "Plan", "<project/>", 1000);
		HostOs.setNetwork(false);
		hostDeletes(7);
		assertEquals(1, appFolderFiles().size());

		HostOs.networkBack();
		assertEquals(1, HostOs.fireAlarms());
		assertTrue(appFolderFiles().isEmpty());
		// Once the queued delete has been sent, the delete directory holds no file, so nothing is
		// left to fire again.
		assertEquals(0, context.getDir("delete", Context.MODE_PRIVATE).listFiles().length);
	}

	@Test
	public void failedQueuedDeleteIsRetriedFiveTimes() throws Exception {
		hostUploads(7, "Plan", "<project/>", 1000);
		HostOs.setNetwork(false);
		hostDeletes(7);
		// Box refuses from now on: the signed-in account is gone
		context.getSharedPreferences("box_auth", Context.MODE_PRIVATE).edit().clear().commit();
		HostOs.networkBack();
		int fired = 0;
		while (HostOs.fireAlarms() > 0) fired++;
		// the alarm of the network's return, then five retries
		assertEquals(6, fired);
		// The cloud file outlives every failed attempt.
		assertEquals(1, appFolderFiles().size());
	}
}
