package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void opensWithControlsAndStoresEncryptedType() {
		try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent("de.ixsatro.tt.plugin.simplesync.SYNC")).setup()) {
			final MainActivity activity = controller.get();
			for (int id : new int[]{R.id.toolbar, R.id.selectedService, R.id.changeAccountButton, R.id.file_type, R.id.help, R.id.clear_db, R.id.clear_cloud}) {
				assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			}
			assertEquals(View.GONE, activity.findViewById(R.id.pwd1).getVisibility());

			((Spinner) activity.findViewById(R.id.file_type)).setSelection(2);
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(2, AbstractSync.getPrefs().getInt("file_type_in_cloud", -1));
			for (int id : new int[]{R.id.pwd1, R.id.pwd2, R.id.pwd_hint}) {
				assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			}
			assertEquals(View.GONE, activity.findViewById(R.id.hint_ttf_encrypted).getVisibility());
		}
	}
}
