/*
 * Drives SimpleSyncProvider through the ContentResolver, as the host does, under the provider
 * authority from HostTestBase. The tests register, list and delete projects, ask whether the
 * plug-in is enabled, and open files for writing the upload and reading the project file. The last
 * test shows how the upload's file name depends on the cloud file type, the password and which
 * host authority wrote it.
 */
package de.ixsatro.tt.plugin.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SimpleSyncProviderTest extends HostTestBase {
	@Test
	public void registersListsAndDeletesProjects() {
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("name", "Plan");
		values.put("app_time", 1000L);
		// Insert returns the URI it was given; inserting id 5 again updates the name instead of
		// adding a row, so get lists one entry.
		assertEquals(Uri.parse(PROVIDER + "s/5"), resolver.insert(Uri.parse(PROVIDER + "s/5"), values));
		values.put("name", "Plan 2");
		resolver.insert(Uri.parse(PROVIDER + "s/5"), values);

		try (Cursor get = query("get")) {
			assertEquals(1, get.getCount());
			get.moveToFirst();
			assertEquals(5, get.getLong(0));
			// Column 0 is the app id and column 1 the type code, 1 for "s"; the DB lookup below
			// uses the same code.
			assertEquals(1, get.getInt(1));
		}
		final DB db = DB.get(context);
		try {
			assertEquals("Plan 2", db.getEntryName(5, 1));
		} finally {
			db.close();
		}
		try (Cursor entry = query("s/5")) {
			entry.moveToFirst();
			// The deleted flag comes back as the string "false", not as a number.
			assertEquals("false", entry.getString(entry.getColumnIndex("deleted")));
		}
		// An id that was never registered gives an empty cursor, not null.
		try (Cursor none = query("s/6")) {
			assertEquals(0, none.getCount());
		}

		// Delete reports one row, and afterwards get returns no cursor at all.
		assertEquals(1, resolver.delete(Uri.parse(PROVIDER + "s/5"), null, null));
		assertNull(query("get"));
	}

	@Test
	public void enabledOnlyWithServiceAndSignIn() {
		try (Cursor enabled = query("enabled")) {
			enabled.moveToFirst();
			// True under the base setup with Box selected and signed in; selecting service 2, with
			// no sign-in for it, turns it false.
			assertEquals("true", enabled.getString(0));
		}
		AbstractSync.initPrefs(context).edit().putInt("selected_service", 2).commit();
		try (Cursor enabled = query("enabled")) {
			enabled.moveToFirst();
			assertEquals("false", enabled.getString(0));
		}
	}

	@Test
	public void openFileWritesTheUploadAndReadsTheProjectFile() throws Exception {
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("name", "Plan");
		values.put("app_time", 1000L);
		resolver.insert(Uri.parse(PROVIDER + "p/3"), values);
		// A "w" suffix opens the upload for writing; the file is named from the type, id and
		// app_time, giving p_3_1000.psc.
		try (OutputStream out = resolver.openOutputStream(Uri.parse(PROVIDER + "p/3/w"))) {
			out.write("content".getBytes(StandardCharsets.UTF_8));
		}
		final DB db = DB.get(context);
		try {
			assertEquals("p_3_1000.psc", db.getUploadFile(0, 3).getName());
			// Only after the upload becomes the project file does the "r" suffix read back its
			// content.
			db.moveFileToProjectFile(db.getUploadFile(0, 3));
		} finally {
			db.close();
		}
		try (InputStream in = resolver.openInputStream(Uri.parse(PROVIDER + "p/3/r"))) {
			assertEquals("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// the encrypted type names the upload as the service sends it
		AbstractSync.getPrefs().edit().putInt("file_type_in_cloud", 2).commit();
		// With type 2 set but no password stored, the upload keeps the plain .psc name.
		resolver.openOutputStream(Uri.parse(PROVIDER + "p/3/w")).close();
		final DB again = DB.get(context);
		try {
			// no password: sent unencrypted
			assertEquals("p_3_1000.psc", again.getUploadFile(0, 3).getName());
			AbstractSync.getPrefs().edit().putString("password", "secret").commit();
			resolver.openOutputStream(Uri.parse(PROVIDER.replace(".tt.", ".ttf.") + "p/3/w")).close();
			// the TTF host's uploads are never encrypted
			assertEquals("p_3_1000.psc", again.getUploadFile(0, 3).getName());
			// With a password set and the tt authority, the upload is named .pse.
			resolver.openOutputStream(Uri.parse(PROVIDER + "p/3/w")).close();
			assertEquals("p_3_1000.pse", again.getUploadFile(0, 3).getName());
		} finally {
			again.close();
		}
	}
}
