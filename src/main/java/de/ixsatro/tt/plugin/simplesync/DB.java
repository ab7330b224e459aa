/*
 * Keeps the sync plugin's local state in two forms: a SQLite database and four private
 * directories. The database holds project rows, one linked row per cloud service table, banned
 * cloud ids and auto-sync flags. The directories hold current project files, files waiting to
 * upload, downloaded files and queued remote deletions. Project rows are found either by their own
 * _id (the project id) or by the pair app_id and type; cloud rows point back through project_id.
 * Files are named "<typeString>_<projectId>_<timestamp><ext>" and are found again by prefix. A
 * single shared instance is counted by get and close, so every get needs a matching close.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import de.ixsatro.tt.plugin.simplesync.clients.box.BoxCloudEntry;
import de.ixsatro.tt.plugin.simplesync.clients.dropbox.DbCloudEntry;
import de.ixsatro.tt.plugin.simplesync.clients.googledrive.GDCloudEntry;
import de.ixsatro.tt.plugin.simplesync.clients.msgraph.MSGraphEntry;
import de.ixsatro.tt.plugin.simplesync.exception.MissingUploadFileException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public final class DB {

    /**
     * Type ints 0, 1 and 2 index this array; getTypeString reads it and getTypeFromString maps the
     * strings back to the same indices.
     */
    private static final String[] TYPE_STRINGS = {"p", "s", "r"};

    /* Indexed by cloud id; index 0 has no table. */
    private static final String[] CLOUD_TBLS = {null, "cloud_box", "cloud_dropbox",
            "cloud_google_drive", "cloud_skydrive"};

    /**
     * The index is the file type: getFileTypeFromCloudName returns it and createUploadFile
     * receives it as extInd, with index 0 as the fallback.
     */
    private static final String[] EXT_ARRAY = {".xml", ".psc", ".pse"};

    /**
     * Counts get calls not yet balanced by close, and doubles as the lock that guards the shared
     * instance.
     */
    private static final AtomicInteger SYNCHRONIZER = new AtomicInteger();
    /**
     * Created on the first get and set back to null when the counter returns to zero.
     */
    private static DB instance;

    /**
     * The base directory holds current project files. The upload and download directories hold
     * transfer files with the same naming scheme. The delete directory holds one JSON file per
     * cloud entry waiting for remote deletion.
     */
    private final File mBaseDir;
    private final File mUploadDir;
    private final File mDownloadDir;
    private final File mDeleteDir;
    private final SQLiteDatabase mDb;

    /**
     * Accepts the same three strings that getTypeFromString accepts; null and any other value give
     * false.
     */
    boolean isValidTypeString(String typeString) {
        return "p".equals(typeString) || "s".equals(typeString) || "r".equals(typeString);
    }

    /**
     * Empties projects, banned_ids and every cloud table, skipping the null slot at index 0;
     * auto_synced rows are left in place. Only top-level files in the four directories are
     * deleted.
     */
    void clearAllTables() {
        mDb.delete("projects", null, null);
        mDb.delete("banned_ids", null, null);
        for(String table : CLOUD_TBLS) {
            if(table != null) mDb.delete(table, null, null);
        }
        deleteFilesInDir(mBaseDir);
        deleteFilesInDir(mUploadDir);
        deleteFilesInDir(mDownloadDir);
        deleteFilesInDir(mDeleteDir);
    }

    private void deleteFilesInDir(File dir) {
        // Subdirectories are skipped, so only plain files go.
        for(File file : dir.listFiles()) {
            if(file.isFile()) file.delete();
        }
    }

    boolean checkPendingNetworkTasks() {
        // True when any file waits in the upload or delete directory; files in the download
        // directory do not count.
        return (mUploadDir.listFiles().length > 0) || (mDeleteDir.listFiles().length > 0);
    }

    /**
     * The constructor passes the version; DB opens version 4, so onCreate builds the full current
     * schema at once and onUpgrade adds it step by step.
     */
    private static final class DBOpen extends SQLiteOpenHelper {
        DBOpen(Context context, String name, int version) {
            super(context, name, null, version);
        }

        /**
         * The projects deleted column is 0 or 1, and status is written as 1 by addEntry. The four
         * cloud tables share one layout, with device_time set by updateCloudEntry. The type column
         * of auto_synced holds a cloud id, as setAutoSyncStatus writes it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            /*
             * type: index into TYPE_STRINGS
             */
            db.execSQL("create table projects (_id integer primary key autoincrement,app_id int," +
                    "name varchar,app_time int,type int,deleted int default 0," +
                       "status int default 0)");

            db.execSQL("create table cloud_box (_id integer primary key autoincrement," +
                    "project_id int,cloud_id varchar,cloud_time int default 0," +
                    "device_time int default 0,cloud_path varchar)");

            db.execSQL("create table cloud_dropbox (_id integer primary key autoincrement," +
                    "project_id int,cloud_id varchar,cloud_time int default 0," +
                    "device_time int default 0,cloud_path varchar)");

            db.execSQL("create table cloud_google_drive (_id integer primary key autoincrement," +
                    "project_id int,cloud_id varchar,cloud_time int default 0," +
                    "device_time int default 0,cloud_path varchar)");

            db.execSQL("create table cloud_skydrive (_id integer primary key autoincrement," +
                    "project_id int,cloud_id varchar,cloud_time int default 0," +
                    "device_time int default 0,cloud_path varchar)");

            db.execSQL("create table banned_ids (_id integer primary key autoincrement," +
                    "service_id int,cloud_id varchar)");

            db.execSQL("create table auto_synced (_id integer primary key autoincrement," +
                    "project_id int,type int,auto_down int,auto_up int)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The blocks are not exclusive: each runs when oldVersion is below its bound. An
            // upgrade from 1 runs all three in order, and an upgrade from 3 runs only the Google
            // Drive reset.
            if(oldVersion < 2) {
                db.execSQL("create table cloud_skydrive (_id integer primary key autoincrement," +
                        "project_id int,cloud_id varchar,cloud_time int default 0," +
                        "device_time int default 0,cloud_path varchar)");
            }
            if(oldVersion < 3) {
                db.execSQL("create table auto_synced (_id integer primary key autoincrement," +
                        "project_id int,type int,auto_down int,auto_up int)");
                db.execSQL("alter table projects add status int default 0");
            }
            // With cloud_path null, getAppCloudEntries skips these Google Drive rows until
            // updateCloudEntry stores a path again.
            if(oldVersion < 4) {
                /* Reset all saved Google Drive paths. */
                ContentValues cv = new ContentValues(1);
                cv.put("cloud_path", (String) null);
                db.update("cloud_google_drive", cv, null, null);
            }
        }
    }

    private DB(Context context) {
        // getDir creates each directory if it is absent, so later listFiles calls find an existing
        // directory.
        mBaseDir = context.getDir("sync", Context.MODE_PRIVATE);
        mUploadDir = context.getDir("upload", Context.MODE_PRIVATE);
        mDownloadDir = context.getDir("download", Context.MODE_PRIVATE);
        mDeleteDir = context.getDir("delete", Context.MODE_PRIVATE);

        // getWritableDatabase is where SQLiteOpenHelper runs onCreate or onUpgrade for the file
        // simple_sync_db at version 4.
        mDb = new DBOpen(context, "simple_sync_db", 4).getWritableDatabase();
    }

    static DB get(Context context) {
        // The counter rises on every call, even when the instance already exists. The context is
        // only used for the first creation.
        synchronized(SYNCHRONIZER) {
            SYNCHRONIZER.incrementAndGet();
            if(instance == null) instance = new DB(context);
        }
        return instance;
    }

    public void close() {
        // The database is closed only when the last holder releases it. For example, after two get
        // calls the first close leaves the count at 1 and the database open.
        synchronized(SYNCHRONIZER) {
            if(SYNCHRONIZER.decrementAndGet() == 0) {
                if(mDb != null) mDb.close();
                instance = null;
            }
        }
    }

    /**
     * These three wrappers follow the SQLiteDatabase pattern: call beginTransaction, then
     * setTransactionSuccessful before endTransaction, or the changes roll back.
     */
    void beginTransaction() {
        mDb.beginTransaction();
    }

    void endTransaction() {
        mDb.endTransaction();
    }

    void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    static String getTypeString(int type) {
        // An out-of-range type gives null instead of an exception; for example, type 3 returns
        // null.
        try {
            return TYPE_STRINGS[type];
        } catch(ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    static int getTypeFromString(String typeString) {
        // This is the inverse of TYPE_STRINGS; null or any other string throws.
        if("p".equals(typeString)) return 0;
        if("s".equals(typeString)) return 1;
        if("r".equals(typeString)) return 2;

        throw new IllegalArgumentException("Unknown type "+typeString);
    }

    Cursor getActiveAppIds() {
        // Returns all projects not marked deleted, whatever their status; the caller must close
        // the cursor.
        return mDb.query("projects", new String[] {"app_id", "type", "status"}, "deleted=0", null,
                null, null, null);
    }

    long addEntry(long appId, String name, long appTimestamp, int type, int cloudId) {
        // Stores the project with status 1, then inserts a bare cloud row holding only project_id.
        // In that row cloud_id and cloud_path stay null, and both times default to 0, until
        // updateCloudEntry fills them.
        ContentValues cv = new ContentValues(5);
        cv.put("app_id", appId);
        cv.put("name", name);
        cv.put("app_time", appTimestamp);
        cv.put("type", type);
        cv.put("status", 1);
        long id = mDb.insert("projects", null, cv);

        cv.clear();
        /* Link cloud entry to project entry. */
        cv.put("project_id", id);
        // cloudId picks the table, so it must be 1 to 4 for the row to land in a real cloud table.
        mDb.insert(CLOUD_TBLS[cloudId], null, cv);

        return id;
    }

    void updateEntry(long projectId, long appId, String name, long appTimestamp, int type) {
        ContentValues cv = new ContentValues();
        // The sentinels -1 for appId, null for name and 0 for appTimestamp mean "leave unchanged";
        // when all three are sentinels no update is issued.
        if(appId != -1) cv.put("app_id", appId);
        if(name != null) {
            cv.put("name", name);
        }
        if(appTimestamp != 0) cv.put("app_time", appTimestamp);
        /* The type is never changed here. */
        if(cv.size() > 0) mDb.update("projects", cv, "_id=?", new String[] {Long.toString(projectId)});
    }

    void setEntryStatus(long projectId, int status) {
        ContentValues cv = new ContentValues(1);
        cv.put("status", status);
        // Writes status whether or not the row exists; a missing id updates nothing.
        mDb.update("projects", cv, "_id=?", new String[] {Long.toString(projectId)});
    }

    /*
     * Deletes an entry fully.
     */
    int wipeEntry(long projectId) {
        // Returns the number of rows deleted, 0 or 1. Only the projects row goes; cloud rows,
        // auto-sync rows and files are untouched.
        return mDb.delete("projects", "_id=?", new String[] {Long.toString(projectId)});
    }

    /**
     * Retrieve a project's entry values.
     *
     * @return null if no such project ID exists, else entry content values.
     */
    private ContentValues getEntry(long projectId) {
        try(Cursor c = mDb.query("projects", null, "_id=?", new String[] {Long.toString(projectId)}, null, null, null)) {
            if(c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                return cv;
            }
        }
        return null;
    }

    ContentValues getEntry(long appId, int type) {
        // Matches deleted rows too; if several rows share app_id and type, only the first is
        // returned, and null when none match.
        try(Cursor c = mDb.query("projects", null, "app_id=? and type=?",
                new String[] {Long.toString(appId), Integer.toString(type)}, null, null, null)) {
            if(c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                return cv;
            }
        }
        return null;
    }

    /*
     * Marks an entry as deleted.
     */
    int markEntryAsDeleted(long appId, int type) {
        ContentValues cv = new ContentValues(1);
        // SQLite stores the boolean as 1, which is the exact value getEntryDeleted and
        // getAppCloudEntries test for.
        cv.put("deleted", true);
        return mDb.update("projects", cv, "app_id=? and type=?",
                new String[] {Long.toString(appId), Integer.toString(type)});
    }

    /*
     * Retrieve all cloud entries for a specific cloud type.
     */
    ArrayList<CloudEntry> getAppCloudEntries(int cloudId) {
        // Index 0 has no table and gives an empty list; an index above 4 throws
        // ArrayIndexOutOfBoundsException.
        if (CLOUD_TBLS[cloudId] == null) return new ArrayList<>();
        // The subqueries pull type and deleted from the linked project. When no project matches
        // they yield NULL, which getInt reads as 0, meaning type "p" and not deleted.
        String sql = "select project_id,cloud_id,cloud_time,cloud_path," +
                "(select type from projects where _id=project_id) as type," +
                "(select deleted from projects where _id=project_id) as deleted " +
                "from "+CLOUD_TBLS[cloudId];
        try(Cursor c = mDb.rawQuery(sql, null)) {
            ArrayList<CloudEntry> list = new ArrayList<>(c.getCount());
            if (c.moveToFirst()) {
                int idx_pi = c.getColumnIndex("project_id");
                int idx_ci = c.getColumnIndex("cloud_id");
                int idx_ct = c.getColumnIndex("cloud_time");
                int idx_cp = c.getColumnIndex("cloud_path");
                int idx_type = c.getColumnIndex("type");
                int idx_del = c.getColumnIndex("deleted");
                do {
                    long project_id = c.getLong(idx_pi);
                    String cloud_id = c.getString(idx_ci);
                    // The name costs one extra query per row, issued through getEntryName.
                    String name = getEntryName(project_id);
                    String cloud_path = c.getString(idx_cp);
                    int type = c.getInt(idx_type);
                    boolean deleted = c.getInt(idx_del) == 1;
                    // Rows without an id or a path are skipped, such as the bare rows addEntry
                    // creates before updateCloudEntry runs.
                    if (cloud_id != null && cloud_path != null) {
                        CloudEntry entry = null;
                        switch (cloudId) {
                            case 1:
                                entry = new BoxCloudEntry(cloud_id, name, c.getLong(idx_ct), cloud_path, type, deleted);
                                break;
                            case 2:
                                entry = new DbCloudEntry(cloud_id, name, c.getLong(idx_ct), cloud_path, type, deleted);
                                break;
                            case 3:
                                entry = new GDCloudEntry(cloud_id, name, c.getLong(idx_ct), cloud_path, type, deleted);
                                break;
                            case 4:
                                entry = new MSGraphEntry(cloud_id, name, c.getLong(idx_ct), cloud_path, type, deleted);
                                break;
                        }
                        if (entry != null) {
                            list.add(entry);
                        }
                    }
                } while (c.moveToNext());
            }
            return list;
        }
    }

    private long getEntryAppTimestamp(long appId, int type) {
        try {
            // longForQuery throws SQLiteDoneException when no row matches, which becomes 0 here;
            // with several matches the first row is used.
            return DatabaseUtils.longForQuery(mDb, "select app_time from projects where app_id=? and type=?",
                    new String[] {Long.toString(appId), Integer.toString(type)});
        } catch(SQLiteDoneException e) {
            return 0;
        }
    }

    boolean getEntryDeleted(long appId, int type) {
        try {
            long deleted = DatabaseUtils.longForQuery(mDb, "select deleted from projects" +
                            " where app_id=? and type=?",
                    new String[] {Long.toString(appId), Integer.toString(type)});
            // Only the exact value 1 counts as deleted; a missing row gives false.
            return 1 == deleted;
        } catch(SQLiteDoneException e) {
            return false;
        }
    }

    long getEntryProjectId(long appId, int type) {
        try {
            // Returns the project _id, or -1 when no row has this app id and type.
            return DatabaseUtils.longForQuery(mDb, "select _id from projects" +
                            " where app_id=? and type=?",
                    new String[] {Long.toString(appId), Integer.toString(type)});
        } catch(SQLiteDoneException e) {
            return -1;
        }
    }

    /**
     * The lookup column depends on the cloud: Dropbox (2) rows are matched on cloud_path, Box,
     * Google Drive and OneDrive on cloud_id. Returns -1 when no row matches; if several match, the
     * first row returned is used.
     */
    long getEntryProjectId(CloudEntry entry, int cloudId) {
        try {
            String idString;
            // Any cloudId outside 1 to 4 throws before a query runs.
            switch(cloudId) {
                case 1:
                    idString = "cloud_id";
                    break;
                case 2:
                    idString = "cloud_path";
                    break;
                case 3:
                case 4:
                    idString = "cloud_id";
                    break;
                default:
                    throw new IllegalArgumentException("Id "+cloudId);
            }

            return DatabaseUtils.longForQuery(mDb, "select project_id from " +
                            CLOUD_TBLS[cloudId] + " where " + idString + "=?",
                    new String[] {entry.getEntryId()});
        } catch(SQLiteDoneException e) {
            return -1;
        }
    }

    long getEntryAppId(long projectId) {
        try {
            // These single-column lookups by project id share one pattern, each with its own value
            // for no row: -1 for app id, null for name, and 0 for type, which reads as "p".
            return DatabaseUtils.longForQuery(mDb, "select app_id from projects where _id=?",
                    new String[]{Long.toString(projectId)});
        } catch(SQLiteDoneException e) {
            return -1;
        }
    }

    String getEntryName(long projectId) {
        try {
            return DatabaseUtils.stringForQuery(mDb, "select name from projects where _id=?",
                    new String[]{Long.toString(projectId)});
        } catch(SQLiteDoneException e) {
            return null;
        }
    }

    private int getEntryType(long projectId) {
        try {
            return (int) DatabaseUtils.longForQuery(mDb, "select type from projects where _id=?",
                    new String[] {Long.toString(projectId)});
        } catch(SQLiteDoneException e) {
            return 0;
        }
    }

    String getEntryName(long appId, int type) {
        // The same name lookup keyed by app id and type; null when nothing matches.
        try {
            return DatabaseUtils.stringForQuery(mDb, "select name from projects" +
                            " where app_id=? and type=?",
                    new String[] {Long.toString(appId), Integer.toString(type)});
        } catch(SQLiteDoneException e) {
            return null;
        }
    }

    void updateCloudEntry(long projectId, CloudEntry entry, int cloudId) {
        // Overwrites all four cloud columns and sets device_time to the current wall-clock
        // milliseconds. It only updates existing rows for projectId; with no such row nothing is
        // written, so addEntry must have created the row first.
        ContentValues cv = new ContentValues();
        cv.put("cloud_id", entry.mId);
        cv.put("cloud_time", entry.mTime);
        cv.put("device_time", System.currentTimeMillis());
        cv.put("cloud_path", entry.mPath);
        mDb.update(CLOUD_TBLS[cloudId], cv, "project_id=?",
                new String[] {Long.toString(projectId)});
    }

    /*
     * Deletes a cloud references entry fully.
     */
    void wipeCloudEntry(long projectId, int cloudId) {
        // The banned_ids delete must come first, because its subquery reads cloud_id from the row
        // that the next statement removes; in the reverse order it would match nothing.
        String[] where = new String[] {Long.toString(projectId)};
        /* Clear out the id if it was banned. */
        mDb.execSQL("delete from banned_ids where cloud_id=(select cloud_id from " +
                CLOUD_TBLS[cloudId] + " where project_id=?)", where);
        mDb.delete(CLOUD_TBLS[cloudId], "project_id=?", where);
    }

    CloudEntry getCloudEntry(long projectId, int cloudId) {
        // Unlike getAppCloudEntries, rows with null id or path are still returned, deleted is
        // always false, and name and type come from separate queries. A row with a cloudId outside
        // 1 to 4 gives null.
        try(Cursor c = mDb.query(CLOUD_TBLS[cloudId], null, "project_id=?",
                new String[] {Long.toString(projectId)}, null, null, null)) {
            CloudEntry entry = null;

            if(c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);

                String name = getEntryName(projectId);
                int type = getEntryType(projectId);
                boolean deleted = false;
                switch(cloudId) {
                    case 1:
                        entry = new BoxCloudEntry(cv.getAsString("cloud_id"), name,
                                cv.getAsLong("cloud_time"), cv.getAsString("cloud_path"),
                                type, deleted);
                        break;
                    case 2:
                        entry = new DbCloudEntry(cv.getAsString("cloud_id"), name,
                                cv.getAsLong("cloud_time"), cv.getAsString("cloud_path"),
                                type, deleted);
                        break;
                    case 3:
                        entry = new GDCloudEntry(cv.getAsString("cloud_id"), name,
                                cv.getAsLong("cloud_time"), cv.getAsString("cloud_path"),
                                type, deleted);
                        break;
                    case 4:
                        entry = new MSGraphEntry(cv.getAsString("cloud_id"), name,
                                cv.getAsLong("cloud_time"), cv.getAsString("cloud_path"),
                                type, deleted);
                        break;
                }
            }
            return entry;
        }
    }

    Cursor getCloudEntryDeviceTimes(int cloudId) {
        // Gives one row per project, including deleted ones, with device_time NULL where this
        // cloud table has no linked row. Index 0 returns null instead of a cursor, and the caller
        // closes the cursor.
        String tbl = CLOUD_TBLS[cloudId];
        if(tbl != null) {
            return mDb.rawQuery("select app_id,deleted," +
                    "(select device_time from " + tbl + " where" +
                    " projects._id=project_id) as device_time" +
                    " from projects", null);
        }
        return null;
    }

    void addBannedId(int cloudId, String id) {
        // There is no duplicate check, so the same id can be stored several times; unBanId removes
        // every copy for that service.
        ContentValues cv = new ContentValues(2);
        cv.put("service_id", cloudId);
        cv.put("cloud_id", id);
        mDb.insert("banned_ids", null, cv);
    }

    void unBanId(int cloudId, String id) {
        mDb.delete("banned_ids", "service_id=? and cloud_id=?",
                new String[] {Integer.toString(cloudId), id});
    }

    boolean isBannedId(int cloudId, String id) {
        boolean banned = true;

        long _id;
        try {
            // Any matching row counts as banned. The autoincrement _id is never -1, so -1 can
            // safely stand for "no row".
            _id = DatabaseUtils.longForQuery(mDb, "select _id from banned_ids where service_id=?" +
                            " and cloud_id=?", new String[]{Integer.toString(cloudId), id});
        } catch(SQLiteDoneException e) {
            _id = -1;
        }
        if(_id == -1) banned = false;

        return banned;
    }

    HashSet<String> getBannedIds(int cloudId) {
        // Duplicate ids stored for the service collapse into one set element.
        try(Cursor c = mDb.query("banned_ids", new String[] {"cloud_id"}, "service_id=?",
                new String[] {Integer.toString(cloudId)}, null, null, null)) {
            HashSet<String> set = new HashSet<>(c.getCount());
            while(c.moveToNext()) {
                set.add(c.getString(0));
            }
            return set;
        }
    }

    private String buildFilename(int type, long projectId, long appTimestamp) {
        // For example, type 1, project 7 and timestamp 1000 give "s_7_1000". A type with no string
        // falls back to "p".
        String baseName = getTypeString(type);
        if(baseName == null) baseName = "p";

        return baseName + '_' + projectId + '_' + appTimestamp;
    }

    File getProjectFile(int type, long projectId) {
        // Exactly one matching file is required; zero files or several throw
        // IllegalStateException.
        File[] files = mBaseDir.listFiles(new ProjectFilenameFilter(type, projectId));
        if(files.length == 1) return files[0];
        else throw new IllegalStateException();
    }

    /*
     * Deletes the local files of a project; the db is not touched.
     */
    void deleteProjectFiles(int type, long projectId) {
        // Every timestamp and extension of the project matches the filter, so all its versions are
        // removed.
        for(File file : mBaseDir.listFiles(new ProjectFilenameFilter(type, projectId))) {
            if(file.isFile()) {
                file.delete();
            }
        }
    }

    /* Pending deletion. */

    private File getPendingDeleteFile(CloudEntry entry) {
        // The file is named by the entry's mId, so each cloud id has at most one pending file and
        // a later request replaces it.
        return new File(mDeleteDir, entry.mId);
    }

    void deleteCloudEntryLater(CloudEntry entry) {
        try {
            // PrintWriter truncates an existing file. If the file cannot be opened, the exception
            // is swallowed and nothing is queued.
            PrintWriter out = new PrintWriter(getPendingDeleteFile(entry));
            out.write(entry.toJSONString());
            out.close();
        } catch(FileNotFoundException ignored) {
        }
    }

    void deletePendingCloudEntry(CloudEntry entry) {
        File file = getPendingDeleteFile(entry);
        // The file is removed only when it exists as a writable plain file; otherwise the call
        // does nothing.
        if(file.exists() && file.isFile() && file.canWrite()) file.delete();
    }

    ArrayList<CloudEntry> getPendingDeleteCloudEntries(int cloudId) {
        // Every file in the delete directory is parsed with the class for the given cloudId, since
        // that directory is not split by service.
        File[] files = mDeleteDir.listFiles();
        ArrayList<CloudEntry> list = new ArrayList<>(files.length);
        for(File file : files) {
            if(file.exists() && file.canRead()) {
                boolean error = false;
                try {
                    BufferedReader in = new BufferedReader(new FileReader(file), 128);
                    // Only the first line is read, matching the single line deleteCloudEntryLater
                    // writes.
                    String json = in.readLine();
                    in.close();
                    CloudEntry entry;
                    switch(cloudId) {
                        case 1:
                            entry = new BoxCloudEntry(json);
                            break;
                        case 2:
                            entry = new DbCloudEntry(json);
                            break;
                        case 3:
                            entry = new GDCloudEntry(json);
                            break;
                        case 4:
                            entry = new MSGraphEntry(json);
                            break;
                        default:
                            entry = null;
                    }
                    list.add(entry);
                } catch(JSONException | IOException e) {
                    error = true;
                }
                // A file that cannot be read or parsed is deleted so it is not read again on the
                // next pass.
                if(error) {
                    try {
                        file.delete();
                    } catch(Exception ignored) {
                    }
                }
            }
        }
        return list;
    }

    /* Uploading. */

    File createUploadFile(int type, long projectId, int extInd) throws IOException {
        /* Cleanup any existing file. */
        for(File file : mUploadDir.listFiles(new ProjectFilenameFilter(type, projectId))) {
            // Clearing every earlier upload file of the project leaves getUploadFile exactly one
            // file to find.
            file.delete();
        }

        /* Create a new file named after the app timestamp. */
        long ts = getEntryAppTimestamp(projectId, type);
        // extInd must be 0 to 2, otherwise EXT_ARRAY throws; for example, extInd 1 appends ".psc".
        File file = new File(mUploadDir, buildFilename(type, projectId, ts)+EXT_ARRAY[extInd]);
        // A file still present after the cleanup loop is reported instead of being reused.
        if(file.exists()) throw new IllegalStateException();
        file.createNewFile();
        return file;
    }

    File getUploadFile(int type, long projectId) {
        // The exception message carries the count, for example "Length 0" or "Length 2".
        File[] files = mUploadDir.listFiles(new ProjectFilenameFilter(type, projectId));
        if(files.length == 1) return files[0];
        else throw new MissingUploadFileException("Length "+files.length);
    }

    void moveFileToProjectFile(File file) {
        // The file keeps its name in the base directory, so a project file with the same name and
        // timestamp is replaced. Older project files with other timestamps stay until
        // deleteProjectFiles removes them.
        File newFile = new File(mBaseDir, file.getName());
        if(newFile.exists()) newFile.delete();
        // renameTo reports failure with false instead of throwing, so the result is turned into an
        // exception here.
        if(!file.renameTo(newFile)) {
            throw new IllegalStateException("Couldn't move file "+file.getPath()+" to "+newFile.getPath());
        }
    }

    /* Download. */

    private String getExtensionFromCloudName(String extStr) {
        // Maps a cloud file name to one of the three known extensions, defaulting to ".xml".
        int ext = getFileTypeFromCloudName(extStr);
        return EXT_ARRAY[ext];
    }

    static int getFileTypeFromCloudName(String extStr) {
        // Suffixes are tried in array order; for example, "plan.pse" gives 2, and "plan.txt"
        // matches nothing and gives 0.
        for(int i = 0; i < EXT_ARRAY.length; i++) {
            if(extStr.endsWith(EXT_ARRAY[i])) {
                return i;
            }
        }
        return 0;
    }

    File createDownloadFile(CloudEntry entry, int cloudId) throws IOException {
        // A cloud entry with no linked project gets a new one with app id -1, and updateCloudEntry
        // then fills its bare cloud row.
        long projectId = getEntryProjectId(entry, cloudId);
        if(projectId == -1) {
            /* We have no such association yet. Create new entry. */
            projectId = addEntry(-1, entry.mName, entry.mTime, entry.mType, cloudId);
            /* Update cloud info. */
            updateCloudEntry(projectId, entry, cloudId);
        }

        /* Name the file after the cloud timestamp. */
        ContentValues cv = getEntry(projectId);
        String ext = getExtensionFromCloudName(entry.mName);
        // The name uses the type stored for the project and the cloud timestamp, so each cloud
        // version gets its own file name.
        File file = new File(mDownloadDir, buildFilename(cv.getAsInteger("type"),
                projectId, entry.mTime)+ext);
        // Deleting and recreating the file means the caller always starts with an empty file.
        if(file.exists()) file.delete();

        file.createNewFile();
        return file;
    }

    File getDownloadFile(CloudEntry entry, int cloudId) {
        // Nothing is created here; the result is non-null only when a file for exactly this cloud
        // timestamp already exists.
        long projectId = getEntryProjectId(entry, cloudId);
        if(projectId != -1) {
            ContentValues cv = getEntry(projectId);
            String ext = getExtensionFromCloudName(entry.mName);
            File file = new File(mDownloadDir, buildFilename(cv.getAsInteger("type"),
                    projectId, entry.mTime)+ext);
            if(file.exists()) return file;
        }
        return null;
    }

    File getDownloadFile(int type, long projectId) {
        // Matches on project prefix alone, so files with any timestamp count.
        File[] files = mDownloadDir.listFiles(new ProjectFilenameFilter(type, projectId));
        if(files.length == 1) return files[0];
        else if(files.length == 0) return null;
        else {
            /* Keep the newest file and delete the others. */
            Arrays.sort(files, (o1, o2) -> {
                long l1 = o1.lastModified();
                long l2 = o2.lastModified();
                if(l1 > l2) return -1;
                else if(l1 < l2) return 1;
                else return 0;
            });

            for(int i = 1; i < files.length; i++) {
                files[i].delete();
            }

            return files[0];
        }
    }

    File[] getUploadFiles() {
        return mUploadDir.listFiles();
    }

    /* Auto-syncing. */

    Pair<Boolean, Boolean> getAutoSyncStatus(long projectId, int cloudId) {
        // The type column holds the cloud id. The result is null when no row exists, and a stored
        // 1 means the flag is on.
        try(Cursor c = mDb.query("auto_synced", new String[] {"auto_down", "auto_up"},
                "project_id=? and type=?",
                new String[]{Long.toString(projectId), Integer.toString(cloudId)},
                null, null, null)) {
            if(c != null && c.moveToFirst()) {
                boolean down = 1 == c.getInt(c.getColumnIndex("auto_down"));
                boolean up = 1 == c.getInt(c.getColumnIndex("auto_up"));
                return new Pair<>(down, up);
            } else return null;
        }
    }

    void setAutoSyncStatus(long projectId, int cloudId, Boolean down, Boolean up) {
        // Both flags FALSE removes the row, and a null flag means "leave unchanged". For example,
        // down TRUE and up null on a new row inserts auto_down 1 with auto_up NULL, which
        // getAutoSyncStatus later reads as false.
        if(Boolean.FALSE.equals(down) &&
                Boolean.FALSE.equals(up)) {
            mDb.delete("auto_synced", "project_id=? and type=?",
                    new String[]{Long.toString(projectId), Integer.toString(cloudId)});
        } else {
            ContentValues vals = new ContentValues(4);
            if (down != null) vals.put("auto_down", down ? 1 : 0);
            if (up != null) vals.put("auto_up", up ? 1 : 0);
            // With both flags null nothing is written.
            if (vals.size() > 0) {
                if (getAutoSyncStatus(projectId, cloudId) != null) { /* Update. */
                    mDb.update("auto_synced", vals, "project_id=? and type=?",
                            new String[]{Long.toString(projectId), Integer.toString(cloudId)});
                } else {
                    vals.put("project_id", projectId);
                    vals.put("type", cloudId);
                    mDb.insert("auto_synced", null, vals);
                }
            }
        }
    }

    void deleteAutoSyncStatus(long projectId, int cloudId) {
        // Removes the row whatever its flags, the same delete setAutoSyncStatus issues when both
        // flags are FALSE.
        mDb.delete("auto_synced", "project_id=? and type=?",
                new String[]{Long.toString(projectId), Integer.toString(cloudId)});
    }

    static final class ProjectFilenameFilter implements FilenameFilter {
        private final String mNameStart;

        ProjectFilenameFilter(int type, long projectId) {
            // Matches on the prefix "<type>_<projectId>_", so files of any timestamp and extension
            // belong to the project.
            mNameStart = getTypeString(type)+'_'+projectId+'_';
        }

        @Override
        public boolean accept(File file, String name) {
            // The trailing underscore keeps ids apart: the prefix "p_1_" matches "p_1_500.xml" but
            // not "p_12_500.xml".
            return name.startsWith(mNameStart);
        }
    }

}
