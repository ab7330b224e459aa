/*
 * Stores the sync state of task lists and tasks in a private SQLite database. The database is
 * opened writable once in the constructor and held until close(). Task list rows pair an app-side
 * id and a type with a Google Tasks id and a status, where status 0 (TL_OS_UPTODATE) marks a list
 * as in sync. Task rows point at their list through list_id. Lookups use DatabaseUtils
 * single-value queries that fall back to -1 or null when no row matches, and deleting a list
 * removes its tasks in the same transaction.
 */
package de.ixsatro.tt.plugin.gtasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;

public final class GDB
{
	/**
	 * Null after close(), and every other method dereferences it, so close() must be the last call
	 * on an instance.
	 */
	private SQLiteDatabase mDb;
	
	public GDB(final Context context)
	{
		// The helper runs onCreate the first time "gtasks_db2" is opened; with the version fixed
		// at 1, a database created here never triggers onUpgrade.
		mDb = new DBOpen(context, "gtasks_db2", 1).getWritableDatabase();
	}
	
	public void close()
	{
		if (mDb != null)
		{
			mDb.close();
			mDb = null;
		}
	}
	
	long addTasklist(final long appId,
					 final int type,
					 final String tasksId,
					 final String title)
	{
		// New lists get the in-sync status 0.
		return addTasklistWithStatus(appId,
									 type,
									 tasksId,
									 title,
									 DBOpen.TL_OS_UPTODATE);
	}
	
	long addTasklistWithStatus(final long appId,
							   final int type,
							   final String tasksId,
							   final String title,
							   final int status)
	{
		ContentValues v = new ContentValues(5);
		v.put(DBOpen.K_APP_ID, appId);
		v.put(DBOpen.K_TYPE, type);
		v.put(DBOpen.K_GTASKS_ID, tasksId);
		v.put(DBOpen.K_TITLE, title);
		v.put(DBOpen.K_STATUS, status);
		// Returns the new _id, or -1 if SQLiteDatabase.insert fails.
		return mDb.insert(DBOpen.T_TASKLISTS, null, v);
	}
	
	int getTasklistStatus(final long id)
	{
		try
		{
			// longForQuery reads the first column of the first row and throws SQLiteDoneException
			// when no row matches, so -1 below means no list has this _id.
			return (int)DatabaseUtils.longForQuery(mDb,
												   "select " + DBOpen.K_STATUS +
												   " from " + DBOpen.T_TASKLISTS +
												   " where " + DBOpen.K__ID + "=?",
												   new String[]{Long.toString(id)});
		}
		catch (SQLiteDoneException e)
		{
		}
		return -1;
	}
	
	void setTasklistStatus(final long id, final int status)
	{
		ContentValues v = new ContentValues(1);
		v.put(DBOpen.K_STATUS, status);
		mDb.update(DBOpen.T_TASKLISTS, v, DBOpen.K__ID + "=?", new String[]{Long.toString(id)});
	}
	
	public boolean hasPendingTasklist()
	{
		try
		{
			// count(1) counts lists whose status is anything but 0; for statuses 0, 0 and 2 the
			// count is 1 and the method returns true.
			long count = DatabaseUtils.longForQuery(mDb,
													"select count(1)" +
													" from " + DBOpen.T_TASKLISTS +
													" where " + DBOpen.K_STATUS + "<>" + DBOpen.TL_OS_UPTODATE,
													null);
			return 0 != count;
		}
		catch (SQLiteDoneException e)
		{
		}
		return false;
	}
	
	Cursor getTasklistAppIds()
	{
		// Only in-sync lists (status 0) are returned, with just their app_id and type columns;
		// GTasksProvider reads these columns by name.
		return getTasklistAppIdsWithStatus(DBOpen.TL_OS_UPTODATE, new String[]{DBOpen.K_APP_ID, DBOpen.K_TYPE});
	}
	
	Cursor getTasklistAppIdsWithStatus(int status, final String[] columns)
	{
		// The caller owns the returned cursor and must close it.
		return mDb.query(DBOpen.T_TASKLISTS,
						 columns,
						 DBOpen.K_STATUS + "=?",
						 new String[]{Integer.toString(status)},
						 null, null, null);
	}
	
	String gtasksIdForAppId(final long taskListAppId, final int type)
	{
		try
		{
			// If several rows share the app id and type, the first row's value is returned; no
			// match gives null.
			return DatabaseUtils.stringForQuery(mDb,
												"select " + DBOpen.K_GTASKS_ID +
												" from " + DBOpen.T_TASKLISTS +
												" where " + DBOpen.K_APP_ID + "=?" +
												" and " + DBOpen.K_TYPE + "=?",
												new String[]{Long.toString(taskListAppId),
															 Integer.toString(type)});
		}
		catch (SQLiteDoneException e)
		{
		}
		return null;
	}
	
	long tasklistIdForAppId(final long taskListAppId, final int type)
	{
		try
		{
			// Returns the row's _id, the key that task rows store in list_id, or -1 when nothing
			// matches.
			return DatabaseUtils.longForQuery(mDb,
											  "select " + DBOpen.K__ID +
										      " from " + DBOpen.T_TASKLISTS +
										      " where " + DBOpen.K_APP_ID + "=?" +
										      " and " + DBOpen.K_TYPE + "=?",
										      new String[]{Long.toString(taskListAppId),
	    													   Integer.toString(type)});
		}
		catch (SQLiteDoneException e)
		{
		}
		return -1;
	}
	
	void deleteTaskList(final long _id)
	{
		final String[] aids = new String[]{Long.toString(_id)};
		// Both deletes share one transaction, so a failure between them cannot leave tasks
		// pointing at a removed list. Without setTransactionSuccessful, endTransaction rolls both
		// deletes back.
		mDb.beginTransaction();
		try
		{
			mDb.delete(DBOpen.T_TASKS,
					   DBOpen.K_LIST_ID + "=?",
					   aids);
			mDb.delete(DBOpen.T_TASKLISTS,
					   DBOpen.K__ID + "=?",
					   aids);
			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
	}
	
	void addTask(final long listId,
			 	 final long appId,
			 	 final String tasksId,
			 	 final String title,
			 	 final String notes,
			 	 final long dueTime,
			 	 final long updateTime,
			 	 final int progress)
	{
		// parent_id is not set here, so new task rows keep NULL in it.
		ContentValues v = new ContentValues(8);
		v.put(DBOpen.K_APP_ID, appId);
		v.put(DBOpen.K_LIST_ID, listId);
		v.put(DBOpen.K_GTASKS_ID, tasksId);
		v.put(DBOpen.K_TITLE, title);
		v.put(DBOpen.K_NOTES, notes);
		v.put(DBOpen.K_DUE_TIME, dueTime);
		v.put(DBOpen.K_UPDATE_TIME, updateTime);
		v.put(DBOpen.K_PROGRESS, progress);
		mDb.insert(DBOpen.T_TASKS, null, v);
	}
	
	/**
	 * Creates the schema; the constants are the table and column names built into the SQL below,
	 * so renaming one changes the stored layout.
	 */
	private static final class DBOpen extends SQLiteOpenHelper
	{
		public static final String K_APP_ID = "app_id";
		public static final String K__ID = "_id";
		private static final String C_INT_PK_AUTOINCREMENT = "integer primary key autoincrement";
		public static final String C_INT = "int";
		public static final String K_LIST_ID = "list_id";
		public static final String K_TITLE = "title";
		private static final String C_VARCHAR = "varchar";
		public static final String K_TYPE = "type";
		public static final String K_GTASKS_ID = "gtasks_id";
		public static final String K_STATUS = "status";
		public static final String T_TASKLISTS = "tasklists";
		/**
		 * Status meaning a task list is in sync; every other value counts as pending in
		 * hasPendingTasklist.
		 */
		public static final int TL_OS_UPTODATE = 0;
		public static final String T_TASKS = "tasks";
		public static final String K_NOTES = "notes";
		public static final String K_DUE_TIME = "due_time";
		public static final String K_UPDATE_TIME = "update_time";
		public static final String K_PROGRESS = "progress";
		public static final String K_PARENT_ID = "parent_id";
		DBOpen(final Context context, final String name, final int version)
		{
			super(context, name, null, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// "if not exists" makes both statements harmless when the tables are already there.
			db.execSQL("create table if not exists " + T_TASKLISTS + " (" +
					   K__ID + " " + C_INT_PK_AUTOINCREMENT + "," +
					   K_APP_ID + " " + C_INT + "," +
					   K_TITLE + " " + C_VARCHAR + "," + 
					   K_TYPE + " " + C_INT + "," +
					   K_GTASKS_ID + " " + C_VARCHAR + "," +
					   K_STATUS + " " + C_INT +
					   ")");
			db.execSQL("create table if not exists " + T_TASKS + " (" +
					   K__ID + " " + C_INT_PK_AUTOINCREMENT + "," +
					   K_APP_ID + " " + C_INT + "," +
					   K_LIST_ID + " " + C_INT + "," +
					   K_PARENT_ID + " " + C_INT + "," +
					   K_TITLE + " " + C_VARCHAR + "," + 
					   K_NOTES + " " + C_VARCHAR + "," +
					   K_DUE_TIME + " " + C_INT + "," +
					   K_UPDATE_TIME + " " + C_INT + "," +
					   K_PROGRESS + " " + C_INT + "," +
					   K_GTASKS_ID + " " + C_VARCHAR +
					   ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
