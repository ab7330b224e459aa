/*
 * Walks the Box sign-in from the settings screen through the service choice and login to the
 * dialog that offers a sync down, and checks that a failed test login offers a bug report.
 * chooseBox builds SelectServiceActivity with the given intent, picks spinner position 1 (Box) and
 * idles the main looper so the choice takes effect. Results pass between screens by hand with
 * receiveResult, using the intents the screens started.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.box.androidsdk.content.BoxStore;

import de.ixsatro.tt.host.HostOs;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.box.BoxLoginActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SelectServiceFlowTest extends HostTestBase {
	private SelectServiceActivity chooseBox(Intent select) throws Exception {
		final SelectServiceActivity activity = Robolectric.buildActivity(SelectServiceActivity.class, select).setup().get();
		((Spinner) activity.findViewById(R.id.serviceSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void boxSignInIsStoredAndOffersSyncDown() throws Exception {
		// a new user: no service chosen, nobody signed in; the Box account already holds the app folder
		AbstractSync.initPrefs(context).edit().clear().commit();
		// Clearing box_auth leaves nobody signed in to Box, while the app folder made next gives
		// the test login existing cloud data to find.
		context.getSharedPreferences("box_auth", Context.MODE_PRIVATE).edit().clear().commit();
		BoxStore.get().createFolder("0", APP_FOLDER);
		HostOs.bindForReal(SimpleSyncService.class, new Intent().putExtra("tt", true));
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SYNC")).setup();

		// The change account button starts the service choice for a result; its intent is kept as
		// the request intent for the result handed back later.
		main.get().findViewById(R.id.changeAccountButton).performClick();
		final Intent select = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		final SelectServiceActivity service = chooseBox(select);
		assertTrue(service.findViewById(R.id.accountLogin).isEnabled());
		service.findViewById(R.id.accountLogin).performClick();
		final Intent login = shadowOf(service).getNextStartedActivityForResult().intent;
		final BoxLoginActivity boxLogin = Robolectric.buildActivity(BoxLoginActivity.class, login).setup().get();
		// The Box login has its result right after setup, with no wait needed.
		assertEquals(Activity.RESULT_OK, shadowOf(boxLogin).getResultCode());
		shadowOf(service).receiveResult(login, Activity.RESULT_OK, null);
		// Both conditions are needed: the finish button and the finished status text are checked
		// together.
		HostOs.waitFor(() -> service.findViewById(R.id.finishButton).isEnabled() && service.getString(
				R.string.msg_contacting_service_finished).equals(((TextView) service.findViewById(R.id.testServiceText)).getText().toString()));

		service.findViewById(R.id.finishButton).performClick();
		// The service choice's own result code and intent go back to the main screen; pause and
		// resume then refresh the shown service.
		shadowOf(main.get()).receiveResult(select, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
		main.pause().resume();
		assertEquals(1, AbstractSync.getPrefs().getInt("selected_service", 0));
		assertEquals("Box", ((TextView) main.get().findViewById(R.id.selectedService)).getText().toString());

		// The positive button of the latest dialog starts the sync down; the loop skips any other
		// activities started before it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do started = shadowOf(main.get()).getNextStartedActivity();
		while (started != null && !"de.ixsatro.tt.plugin.simplesync.SYNC_DOWN".equals(started.getAction()));
		assertTrue(started != null);
	}

	@Test
	public void failedTestLoginOffersABugReport() throws Exception {
		// Without tokens the test login fails with a BoxException, which the bug report must
		// contain.
		BoxStore.get().tokens.clear();
		final SelectServiceActivity service = chooseBox(new Intent().putExtra("selected_service", 1));
		HostOs.waitFor(() -> service.findViewById(R.id.send_bug_report).isShown());
		assertEquals(service.getString(R.string.msg_contacting_service_failed),
				((TextView) service.findViewById(R.id.testServiceText)).getText().toString());
		// The finish button stays disabled after a failed test login.
		assertTrue(!service.findViewById(R.id.finishButton).isEnabled());

		service.findViewById(R.id.send_bug_report).performClick();
		HostOs.waitFor(() -> reports().length > 0);
		final String report = new String(java.nio.file.Files.readAllBytes(reports()[0].toPath()), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(report, report.contains("\"STACK_TRACE\"") && report.contains("BoxException"));
	}

	/**
	 * Looks in the unapproved directory, then the approved one, and returns the first non-empty
	 * listing; a null listing counts as empty, and with no reports an empty array comes back.
	 */
	private File[] reports() {
		final File[] none = new File[0];
		for (String dir : new String[]{"ACRA-unapproved", "ACRA-approved"}) {
			final File[] files = context.getDir(dir, Context.MODE_PRIVATE).listFiles();
			if (files != null && files.length > 0) return files;
		}
		return none;
	}
}
