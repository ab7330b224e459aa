/*
 * Robolectric tests of MainActivity, the settings screen, driven through its views and checked
 * through the preferences that AbstractSync.getPrefs returns. Each test builds the screen with
 * open, which resets AppStatics first, and picks a cloud file type with chooseType. The tests
 * check which controls show for each type and host action, how the password pair is stored or
 * wiped, the result the TTF host gets from its hint, and the help dialog.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * AppStatics is reset on every call, including the second open inside one test, so each build
	 * starts from the reset statics.
	 */
	private static ActivityController<MainActivity> open(Intent intent) {
		AppStatics.reset();
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static void chooseType(Activity activity, int position) {
		((Spinner) activity.findViewById(R.id.file_type)).setSelection(position);
		// Spinner.setSelection only posts the item-selected callback to the main looper, so idling
		// it here runs the listener before the caller asserts on prefs or visibility.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithControlsAndStoresEncryptedType() {
		try (ActivityController<MainActivity> controller = open(new Intent("de.ixsatro.tt.plugin.simplesync.SYNC"))) {
			final MainActivity activity = controller.get();
			// Every one of these controls shows on opening, while the password fields stay hidden
			// until the encrypted type is chosen.
			for (int id : new int[]{R.id.toolbar, R.id.selectedService, R.id.changeAccountButton, R.id.file_type, R.id.help, R.id.clear_db, R.id.clear_cloud}) {
				assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			}
			assertEquals(View.GONE, activity.findViewById(R.id.pwd1).getVisibility());

			// Position 2 is stored as file_type_in_cloud 2 and brings up the password pair with
			// its hint.
			chooseType(activity, 2);

			assertEquals(2, AbstractSync.getPrefs().getInt("file_type_in_cloud", -1));
			for (int id : new int[]{R.id.pwd1, R.id.pwd2, R.id.pwd_hint}) {
				assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			}
			// With the tt action the TTF hint stays hidden, even for the encrypted type.
			assertEquals(View.GONE, activity.findViewById(R.id.hint_ttf_encrypted).getVisibility());
		}
	}

	@Test
	public void passwordPairIsStoredOnlyWhenEqual() {
		try (ActivityController<MainActivity> controller = open(new Intent("de.ixsatro.tt.plugin.simplesync.SYNC"))) {
			final MainActivity activity = controller.get();
			chooseType(activity, 2);
			final EditText pwd1 = activity.findViewById(R.id.pwd1);
			final EditText pwd2 = activity.findViewById(R.id.pwd2);
			final TextView hint = activity.findViewById(R.id.pwd_hint);
			// The hint follows the pair: pwd_empty while both are empty, pwd_not_equal while they
			// differ, and nothing is stored under password until they match.
			assertEquals(activity.getString(R.string.pwd_empty), hint.getText().toString());
			pwd1.setText("secret");
			assertEquals(activity.getString(R.string.pwd_not_equal), hint.getText().toString());
			assertEquals("", AbstractSync.getPrefs().getString("password", ""));
			// " secret " counts as equal to "secret" and "secret" is what gets stored, so the two
			// fields are compared and saved without their outer spaces.
			pwd2.setText(" secret ");
			assertEquals(activity.getString(R.string.pwd_ok), hint.getText().toString());
			assertEquals("secret", AbstractSync.getPrefs().getString("password", ""));

			// kept on leaving with the encrypted type, wiped with any other
			controller.pause().stop().destroy();
			assertEquals("secret", AbstractSync.getPrefs().getString("password", ""));
		}
		// The second open changes the type to 0 before leaving; the default "x" means this only
		// passes if the key now holds an empty string, not if it was removed.
		try (ActivityController<MainActivity> controller = open(new Intent("de.ixsatro.tt.plugin.simplesync.SYNC"))) {
			chooseType(controller.get(), 0);
			controller.pause().stop().destroy();
			assertEquals("", AbstractSync.getPrefs().getString("password", "x"));
		}
	}

	@Test
	public void ttfEncryptedHintReturnsFirstUser() {
		// The ttf action, with the extra under the key ending in "a" set to false, turns the
		// encrypted type into a hint instead of the password fields; tapping it ends the screen
		// with RESULT_FIRST_USER.
		try (ActivityController<MainActivity> controller = open(new Intent("de.ixsatro.ttf.plugin.simplesync.SYNC")
				.putExtra("de.ixsatro.tt.plugin.simplesync.MainActivity.a", false))) {
			final MainActivity activity = controller.get();
			chooseType(activity, 2);
			assertEquals(View.GONE, activity.findViewById(R.id.pwd1).getVisibility());
			final View hint = activity.findViewById(R.id.hint_ttf_encrypted);
			assertEquals(View.VISIBLE, hint.getVisibility());
			hint.performClick();
			assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void helpShowsTheFileTypes() {
		try (ActivityController<MainActivity> controller = open(new Intent("de.ixsatro.tt.plugin.simplesync.SYNC"))) {
			// The help button opens an alert whose message is exactly the help_cloud_file_types
			// string.
			controller.get().findViewById(R.id.help).performClick();
			assertEquals(controller.get().getString(R.string.help_cloud_file_types),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}
}
