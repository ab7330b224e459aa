/*
 * Drives the Google Tasks export end to end under Robolectric: setUp registers the host's
 * providers with two projects and points the Tasks API at a local TasksServer. Each test then
 * starts the plug-in's service with ADD, UPDATE or DELETE intents and checks the server's lists,
 * the plug-in's GDB rows, broadcasts and notifications. The server's flags inject failures, and
 * HostOs takes the network away, returns it and fires alarms to reach the deferred path.
 */
package de.ixsatro.tt.plugin.gtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import cloudstub.ShadowGoogleAuthUtil;
import cloudstub.TasksServer;

import de.ixsatro.tt.host.CloudRedirect;
import de.ixsatro.tt.host.HostApp;
import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleTasksTest {
	private static final String PROVIDER = "content://de.ixsatro.tt.plugin.gtasks.GTasksProvider/";
	private final TasksServer tasks = new TasksServer();
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Cleared so token requests need no consent screen; only the settings test turns it on.
		ShadowGoogleAuthUtil.consentNeeded = false;
		HostOs.install();
		CloudRedirect.to(tasks.start(), "www.googleapis.com/tasks", "www.googleapis.com/batch");
		final HostApp.Project plan = HostApp.addProject(5, "p", "Plan", 1000, new byte[0]);
		// Plan's rows; the third value is the parent row's id, -1 at top level, so Sketch hangs
		// under Design and Detail under Sketch.
		plan.tasks.add(new Object[]{1, "Design", -1, "first", 86400, 0});
		plan.tasks.add(new Object[]{2, "Sketch", 1, null, 86400, 20});
		plan.tasks.add(new Object[]{3, "Detail", 2, null, 86400, 50});
		plan.tasks.add(new Object[]{4, "Done", -1, null, 86400, 100});
		plan.tasks.add(new Object[]{5, "Build", -1, null, 172800, 0});
		plan.tasks.add(new Object[]{6, "Wrapped", -1, null, 86400, 0});
		plan.tasks.add(new Object[]{7, "Wrapped up", 6, null, 86400, 100});
		// A second project with one task, used by the update and offline tests.
		HostApp.addProject(6, "p", "Other", 1000, new byte[0]).tasks.add(new Object[]{1, "Only", -1, null, 86400, 0});
	}

	@After
	public void tearDown() {
		tasks.stop();
	}

	private void signIn() {
		// Stores the account the chooser would, so services run without any screen.
		context.getSharedPreferences("gtasks", Context.MODE_PRIVATE).edit().putString("accountName", "user@example.com")
				.putString("accountType", "com.google").commit();
	}

	private void send(String action, long id, String name) throws Exception {
		// HostOs.startService runs onHandleIntent to its end on this thread, so the asserts that
		// follow see the finished export.
		HostOs.startService(new Intent(action).setPackage(context.getPackageName()).putExtra("_id", id).putExtra("type", "p").putExtra("name", name));
	}

	private static List<String> titles(TasksServer.TaskList list) throws Exception {
		final List<String> titles = new ArrayList<>();
		for (JSONObject task : list.tasks) titles.add(task.getString("title"));
		return titles;
	}

	private int localLists() {
		final GDB db = new GDB(context);
		// Counts GDB lists with status 0; the offline test shows 1 for an add and 2 for a delete
		// still waiting on the network.
		try (Cursor c = db.getTasklistAppIdsWithStatus(0, new String[]{"app_id"})) {
			return c.getCount();
		} finally {
			db.close();
		}
	}

	private Cursor query(String path) {
		return context.getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, null);
	}

	@Test
	public void settingsPickAndTestTheAccount() throws Exception {
		final GTasksActivity activity = Robolectric.buildActivity(GTasksActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.change_account).isEnabled());
		final TextView status = activity.findViewById(R.id.status);

		// With consent needed, picking the account leads to the consent activity before the test
		// contact runs.
		ShadowGoogleAuthUtil.consentNeeded = true;
		activity.findViewById(R.id.change_account).performClick();
		final Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()
				.putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
		assertEquals("user@example.com", context.getSharedPreferences("gtasks", Context.MODE_PRIVATE).getString("accountName", null));
		// The consent request is not started at once, so the main looper is run until it appears.
		HostOs.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		final Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ShadowGoogleAuthUtil.ACTION_CONSENT, consent.getAction());
		ShadowGoogleAuthUtil.consentNeeded = false;
		shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
		HostOs.waitFor(() -> activity.getString(R.string.gtasks_test_contact_success).equals(status.getText().toString()));

		// A quota refusal makes the test contact fail, shown in red.
		tasks.quotaExceeded = true;
		activity.findViewById(R.id.change_account).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
		HostOs.waitFor(() -> activity.getString(R.string.gtasks_test_contact_failed).equals(status.getText().toString()));
		assertEquals(Color.RED, status.getCurrentTextColor());
	}

	@Test
	public void addExportsTheOpenTasksLevelByLevel() throws Exception {
		signIn();
		send("de.ixsatro.tt.plugin.gtasks.ADD", 5, "Plan");
		assertEquals(1, tasks.lists.size());
		final TasksServer.TaskList list = tasks.lists.values().iterator().next();
		assertEquals("Plan", list.title);
		// Open tasks go out level by level: top-level Design and Build first, then Sketch, with
		// Detail flattened into Sketch - Detail under Design; Done, Wrapped and Wrapped up are
		// left out.
		assertEquals(Arrays.asList("Design", "Build", "Sketch", "Sketch - Detail"), titles(list));
		final String design = list.tasks.get(0).getString("id");
		assertFalse(list.tasks.get(0).has("parent"));
		assertEquals(design, list.tasks.get(2).getString("parent"));
		assertEquals(design, list.tasks.get(3).getString("parent"));
		assertEquals(1, localLists());
		assertEquals("de.ixsatro.tt.CLOUDSYNC_UPDATE", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		// Adding the same project again creates neither a second list nor duplicate tasks.
		send("de.ixsatro.tt.plugin.gtasks.ADD", 5, "Plan");
		assertEquals(1, tasks.lists.size());
		assertEquals(4, list.tasks.size());

		// The provider reports the export as enabled and names project 5 as exported.
		try (Cursor enabled = query("enabled")) {
			enabled.moveToFirst();
			assertEquals(1, enabled.getInt(0));
		}
		try (Cursor get = query("get")) {
			get.moveToFirst();
			assertEquals(5, get.getLong(0));
		}

		// Delete removes both the remote list and the local GDB row.
		send("de.ixsatro.tt.plugin.gtasks.DELETE", 5, "Plan");
		assertTrue(tasks.lists.isEmpty());
		assertEquals(0, localLists());
	}

	@Test
	public void aRefusedTaskLeavesTheOthersTheirOwnIds() throws Exception {
		signIn();
		// The server refuses the task titled Design; the other three are still created.
		tasks.refusedTitle = "Design";
		send("de.ixsatro.tt.plugin.gtasks.ADD", 5, "Plan");
		final TasksServer.TaskList list = tasks.lists.values().iterator().next();
		assertEquals(Arrays.asList("Build", "Sketch", "Sketch - Detail"), titles(list));
		// Design's subtasks are not put under Build
		assertFalse(list.tasks.get(1).has("parent"));
	}

	@Test
	public void updateReplacesTheExportedListWithTheCurrentTasks() throws Exception {
		signIn();
		// Updating a project that was never added exports nothing.
		send("de.ixsatro.tt.plugin.gtasks.UPDATE", 6, "Other");
		assertTrue(tasks.lists.isEmpty());
		send("de.ixsatro.tt.plugin.gtasks.ADD", 6, "Other");
		// The host's task changes, and UPDATE replaces the list's content rather than adding a
		// second list.
		HostApp.PROJECTS.get(6L).tasks.set(0, new Object[]{1, "Changed", -1, null, 86400, 0});
		send("de.ixsatro.tt.plugin.gtasks.UPDATE", 6, "Other");
		assertEquals(1, tasks.lists.size());
		assertEquals(Arrays.asList("Changed"), titles(tasks.lists.values().iterator().next()));
		final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("de.ixsatro.tt.plugin.gtasks.UPDATE", sent.get(sent.size() - 1).getStringExtra("action"));
	}

	@Test
	public void quotaAndOtherFailuresLeaveNothingBehind() throws Exception {
		signIn();
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Quota refusal: notification 5 gives the quota text and no local list is kept.
		tasks.quotaExceeded = true;
		send("de.ixsatro.tt.plugin.gtasks.ADD", 5, "Plan");
		assertEquals(context.getString(R.string.gtasks_quota_exceeded),
				shadowOf(shadowOf(nm).getNotification(5)).getContentText().toString());
		assertEquals(0, localLists());

		tasks.quotaExceeded = false;
		// A failing batch leaves neither a remote list nor a local row, and notification 1 reports
		// the failure.
		tasks.batchFails = true;
		send("de.ixsatro.tt.plugin.gtasks.ADD", 5, "Plan");
		assertTrue(tasks.lists.isEmpty());
		assertEquals(0, localLists());
		assertEquals(context.getString(R.string.gtasks_failed), shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());
	}

	@Test
	public void offlineChangesWaitForTheNetwork() throws Exception {
		signIn();
		send("de.ixsatro.tt.plugin.gtasks.ADD", 6, "Other");
		// While offline, the add and delete are only recorded: status 1 for Plan's pending add, 2
		// for Other's pending delete, and the server still has Other.
		HostOs.setNetwork(false);
		send("de.ixsatro.tt.plugin.gtasks.ADD", 5, "Plan");
		send("de.ixsatro.tt.plugin.gtasks.DELETE", 6, "Other");
		assertEquals("Other", tasks.lists.values().iterator().next().title);
		final GDB db = new GDB(context);
		assertEquals(1, db.getTasklistStatus(db.tasklistIdForAppId(5, 0)));
		assertEquals(2, db.getTasklistStatus(db.tasklistIdForAppId(6, 0)));
		db.close();

		// After the network returns exactly one alarm is due; firing it sends both pending
		// changes, so only Plan remains and Other's row is gone.
		HostOs.networkBack();
		assertEquals(1, HostOs.fireAlarms());
		assertEquals(1, tasks.lists.size());
		assertEquals("Plan", tasks.lists.values().iterator().next().title);
		final GDB after = new GDB(context);
		assertFalse(after.hasPendingTasklist());
		assertEquals(-1, after.tasklistIdForAppId(6, 0));
		after.close();
	}
}
