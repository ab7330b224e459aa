/*
 * Checks the plug-in with only the TTF host installed: its tasks provider alone, an account stored
 * without a type, and an ADD sent under the TTF action while the network is down.
 */
package de.ixsatro.tt.plugin.gtasks;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import cloudstub.TasksServer;

import de.ixsatro.tt.host.CloudRedirect;
import de.ixsatro.tt.host.HostApp;
import de.ixsatro.tt.host.HostOs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Only the TTF host is present. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTasksTtfHostTest {
	private final TasksServer tasks = new TasksServer();

	@After
	public void tearDown() {
		tasks.stop();
	}

	@Test
	public void listAddedOfflineIsSentWithTheTtfHostsTasks() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		HostOs.installTtf();
		CloudRedirect.to(tasks.start(), "www.googleapis.com/tasks", "www.googleapis.com/batch");
		HostApp.addProject(5, "p", "Plan", 1000, new byte[0]).tasks.add(new Object[]{1, "Design", -1, null, 86400, 0});
		context.getSharedPreferences("gtasks", Context.MODE_PRIVATE).edit().putString("accountName", "user@example.com").commit();
		HostOs.setNetwork(false);
		// Offline, so the export waits for the network; the ADD uses the TTF action name and sets
		// the extra flag to true.
		HostOs.startService(new Intent("de.ixsatro.ttf.plugin.gtasks.ADD").setPackage(context.getPackageName()).putExtra("_id", 5L)
				.putExtra("type", "p").putExtra("name", "Plan").putExtra("de.ixsatro.tt.plugin.simplesync.MainActivity.a", true));

		HostOs.networkBack();
		// After the network returns one alarm is due; running it exports Plan, reading its tasks
		// from the TTF host's provider, the only one registered.
		assertEquals(1, HostOs.fireAlarms());
		final TasksServer.TaskList list = tasks.lists.values().iterator().next();
		assertEquals("Plan", list.title);
		assertEquals("Design", list.tasks.get(0).getString("title"));
	}
}
