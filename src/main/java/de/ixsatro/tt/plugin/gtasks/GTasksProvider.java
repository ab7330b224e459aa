/*
 * Exposes the plugin's Google Tasks state to other apps through read-only queries, while insert,
 * update and delete do nothing. Path /enabled returns one row telling whether an account name is
 * stored. Path /get lists the app id and type of every in-sync task list from GDB. Any other path,
 * and an empty /get result, gives null.
 */
package de.ixsatro.tt.plugin.gtasks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import de.ixsatro.tt.plugin.simplesync.SiSyApp;

public class GTasksProvider
	extends ContentProvider
{
	
	private static final String[] COLUMN_NAMES_GET = new String[]{"_id", "type"};

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(final Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	private static final String[] COLUMN_NAMES_ENABLED = new String[]{"enabled"};

	@Override
	public Cursor query(final Uri uri,
						final String[] projection,
						final String selection,
						final String[] selectionArgs,
						final String sortOrder)
	{
		final String path = uri.getPath();
		if (path == null)
			return null;
		if (path.equals("/enabled"))
		{
			final SharedPreferences prefs =
				SiSyApp.get().getSharedPreferences("gtasks", Context.MODE_PRIVATE);
			// 1 once an account was picked in GTasksActivity, 0 before any choice or after the
			// picker was cancelled.
			final boolean enabled = prefs.contains("accountName");

			final MatrixCursor mc = new MatrixCursor(COLUMN_NAMES_ENABLED, 1);
			mc.addRow(new Object[]{enabled ? 1 : 0});
			return mc;
		}
		if (path.equals("/get"))
		{
			// A database is opened per query and closed before returning; the rows are copied into
			// a MatrixCursor so the result stays readable after that.
			final GDB db = new GDB(getContext());
			try
			{
				final Cursor c = db.getTasklistAppIds();
				try
				{
					if (c.getCount() > 0)
					{
						final MatrixCursor mc = new MatrixCursor(COLUMN_NAMES_GET, c.getCount());
						final int iappid = c.getColumnIndex("app_id");
						final int itype = c.getColumnIndex("type");
						while (c.moveToNext())
							mc.addRow(new Object[]{c.getLong(iappid), c.getInt(itype)});
						return mc;
					}
				}
				finally
				{
					c.close();
				}
			}
			finally
			{
				db.close();
			}
		}
		
		return null;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		return 0;
	}
}
