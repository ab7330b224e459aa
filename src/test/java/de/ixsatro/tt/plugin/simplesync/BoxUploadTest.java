/*
 * Checks Box uploads coming from the host. A second upload of the same project makes a new version
 * of the same cloud file and updates the DB entry. The encrypted cloud type stores only the
 * ciphered form under a .pse name. Uploads made offline wait until the alarm set when the network
 * returns or, below API 24, until the activated connectivity receiver gets the broadcast.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.box.androidsdk.content.BoxStore;

import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class BoxUploadTest extends HostTestBase {
	@Test
	public void uploadCreatesFileThenNewVersion() throws Exception {
		hostUploads(7, "Plan", "<project>v1</project>", 1000);
		List<BoxStore.Item> files = appFolderFiles();
		assertEquals(1, files.size());
		assertEquals("Plan.p.psc", files.get(0).name);
		// The id is kept to show that the second upload reuses the file instead of creating
		// another.
		final String id = files.get(0).id;

		hostUploads(7, "Plan", "<project>v2</project>", 2000);
		files = appFolderFiles();
		assertEquals(1, files.size());
		assertEquals(id, files.get(0).id);
		assertEquals(2, files.get(0).versions);
		assertArrayEquals("<project>v2</project>".getBytes(StandardCharsets.UTF_8), files.get(0).content);

		final DB db = DB.get(context);
		try {
			// The cloud row keeps the Box file id, and app_time holds the second upload's time,
			// 2000.
			assertEquals(id, db.getCloudEntry(db.getEntryProjectId(7, 0), 1).mId);
			assertEquals(2000, db.getEntry(7, 0).getAsLong("app_time").longValue());
		} finally {
			db.close();
		}
	}

	@Test
	public void encryptedTypeUploadsOnlyTheAesForm() throws Exception {
		AbstractSync.initPrefs(context).edit().putInt("file_type_in_cloud", 2).putString("password", "secret").commit();
		hostUploads(8, "Secret", "<project>plain text</project>", 1000);
		final BoxStore.Item file = appFolderFiles().get(0);
		assertEquals("Secret.p.pse", file.name);
		// ISO-8859-1 maps each byte to exactly one char, so the search for plain text runs over
		// the raw bytes.
		final String cloud = new String(file.content, StandardCharsets.ISO_8859_1);
		assertFalse(cloud.contains("plain text"));
		assertEquals(16, file.content[0]);
	}

	@Test
	public void offlineUploadWaitsForTheNetwork() throws Exception {
		HostOs.setNetwork(false);
		hostUploads(21, "Later", "<project/>", 1000);
		// project 2's upload file leaves that of project 21 alone
		hostUploads(2, "Two", "<project/>", 1000);
		assertTrue(appFolderFiles().isEmpty());

		HostOs.networkBack();
		// One alarm sends both queued uploads, so two files appear after a single fire.
		assertEquals(1, HostOs.fireAlarms());
		assertEquals(2, appFolderFiles().size());

		// below API 24 the receiver, activated with the action, gets the connectivity change
		HostOs.setNetwork(false);
		hostUploads(3, "Three", "<project/>", 1000);
		// The receiver is activated with the action first; then the connectivity broadcast is
		// delivered by calling onReceive directly.
		NetReceiver.activate(context, "de.ixsatro.tt.plugin.simplesync.NETWORK");
		HostOs.setNetwork(true);
		new NetReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast sets one alarm, and that alarm sends the third queued upload.
		assertEquals(1, HostOs.fireAlarms());
		assertEquals(3, appFolderFiles().size());
	}
}
