/*
 * Serves the sync plugin's state to a host app through a content provider. query returns fixed
 * auto-sync flags, an enabled flag built from the selected service and its login state, the active
 * app ids from DB, or one app's device time and deleted flag from a static cache. insert adds or
 * updates an entry for the selected service and answers with a URI under the authority family the
 * caller used. delete marks an entry deleted in a transaction, and openFile opens project,
 * download or upload files. Operations that touch the database get a DB from DB.get and close it
 * in a finally block; the timestamp cache is filled lazily and only ever replaced whole.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public final class SimpleSyncProvider extends ContentProvider {

    
    /**
     * insert picks between these two by comparing the caller's authority with AUTHORITY, and
     * openFile uses the same comparison to choose the file type sent to the cloud.
     */
    private static final Uri AUTHORITY = Uri.parse("content://de.ixsatro.tt.plugin.simplesync.SimpleSyncProvider");
    private static final Uri AUTHORITY_TTF = Uri.parse("content://de.ixsatro.ttf.plugin.simplesync.SimpleSyncProvider");

    // app id -> (device time, deleted)
    private static volatile HashMap<Long, Pair<Long, Boolean>> sTimestampCache;

    /**
     * Columns of the per-app cursor returned by the default query branch.
     */
    private final String[] COLUMN_NAMES = new String[] { "app_time", "deleted" };
    
    // paths / path ops
    private final String ENABLED = "/enabled";
    /**
     * query compares the whole URI path against these constants, so "/has_as" matches only
     * exactly; any other path falls through to the per-app lookup that expects "/<type>/<app_id>".
     */
    private final String HAS_AS = "/has_as";
    private final String HAS_AS_DOWN = "/has_as_down";
    private final String HAS_AS_UP = "/has_as_up";
    private final String GET = "/get";
    private final String[] COLUMN_NAMES_GET = new String[] { "_id", "type", "status" };
    private final String[] COLUMN_NAMES_ENABLED = new String[] { "enabled" };
    private final String[] COLUMN_NAMES_HAS_AUTOSYNC = new String[] { "has_as" };
    private final String[] COLUMN_NAMES_HAS_AUTO_DOWN = new String[] { "has_as_down" };
    private final String[] COLUMN_NAMES_HAS_AUTO_UP = new String[] { "has_as_up" };
    

    @Override
    public boolean onCreate() {
        // No setup is done here; preferences and the database are opened on demand inside each
        // call.
        return true;
    }
    
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        
        // With no path there is nothing to match, so the caller gets null rather than a cursor.
        String path = uri.getPath();
        if (path == null)
            return null;
        
        MatrixCursor result;
        
        // Within this switch statement, each case returns its own result
        // cursor because we return a particular, pre-filled cursor in each case.
        switch (path) {
        case ENABLED: 
            {
                Context context = getContext();
                // Calling initPrefs here also stores the static preferences that
                // AbstractSync.getSync reads through getPrefs, so it has to come before getSync.
                SharedPreferences prefs = AbstractSync.initPrefs(context);
                
                MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_ENABLED, 1);
                // A stored service id of 0 means none is chosen; getSync is only asked when the id
                // is non-zero, and the row is true only when a service is chosen and its adapter
                // reports isOk.
                boolean serviceSelected = prefs.getInt("selected_service", 0) != 0;
                AbstractSync sync = serviceSelected ? AbstractSync.getSync() : null;
                boolean loggedIn = sync != null && sync.isOk();
                cursor.addRow(new Object[] { serviceSelected && loggedIn });
                return cursor;
            }
        case HAS_AS_UP:
            {
                MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_HAS_AUTO_UP, 1);
                // Auto-sync upload is always reported as unsupported, like HAS_AS and HAS_AS_DOWN
                // below.
                cursor.addRow(new Object[] { Boolean.FALSE });
                return cursor;
            }
        case GET: 
            {
                final DB db = DB.get(getContext());
                try
                {
                    // The try-with-resources closes the cursor before the outer finally closes the
                    // DB; when the cursor has no rows, control falls out to return null, so
                    // callers get null instead of an empty cursor.
                    try (Cursor c = db.getActiveAppIds()) {
                        // Either report that we don't have anything (null)
                        // or report all sync meta data we know.
                        if (c.getCount() > 0) {
                            result = new MatrixCursor(COLUMN_NAMES_GET, c.getCount());
                            // The stored app_id column is reported under the "_id" name, together
                            // with type and status as ints.
                            int baseColIdx = c.getColumnIndex("app_id");
                            int typeColIdx = c.getColumnIndex("type");
                            int statColIdx = c.getColumnIndex("status");
                            while (c.moveToNext()) {
                                result.addRow(new Object[] {
                                        c.getLong(baseColIdx), 
                                        c.getInt(typeColIdx), 
                                        c.getInt(statColIdx)
                                });
                            }
                            return result;
                        }
                    }
                }
                finally {
                    db.close();
                }
                return null;
            }
        case HAS_AS:
        {
            MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_HAS_AUTOSYNC, 1);
            cursor.addRow(new Object[] { Boolean.FALSE });
            return cursor;
        }
        case HAS_AS_DOWN:
        {
            MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_HAS_AUTO_DOWN, 1);
            cursor.addRow(new Object[] { Boolean.FALSE });
            return cursor;
        }
        default: // .../<type>/<app_id> returns app time and deleted flag if such entry, else an empty cursor.
            // The first per-app query loads the cache from the database; later queries read the
            // published map. If two queries race here, each builds its own map and the last
            // assignment is the one kept.
            if (sTimestampCache == null) {
                final DB db = DB.get(getContext());
                try
                {
                    updateTimestampCache(db, getContext());
                }
                finally {
                    db.close();
                }
            }
            // Segment 1 is the app id and the type segment is not used, because the cache is keyed
            // by app id only; for "/<type>/42" the lookup is for 42. A non-numeric id throws
            // NumberFormatException and a path with fewer than two segments throws
            // IndexOutOfBoundsException.
            long appId = Long.parseLong(uri.getPathSegments().get(1));
            Pair<Long, Boolean> appTime = sTimestampCache.get(appId);
            result = new MatrixCursor(COLUMN_NAMES, 1);
            // Without a cached entry the cursor keeps its two columns but no rows; with one,
            // deleted is sent as the string "true" or "false", not as a boolean.
            if (appTime != null)
                result.addRow(new Object[] {appTime.first, appTime.second.toString()});
            return result;
        }
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the numeric type and the app id parsed from the URI; it throws when no cloud
        // service is selected.
        Pair<Integer, Long> newUri = addOrUpdateEntry(uri, values);
        
        // return URI of format:
        // content://de.ixsatro.<tt|ttf>.plugin.simplesync.SimpleSyncProvider/<type>/<id>
        Uri authority = AUTHORITY;
        if (!authority.getAuthority().equals(uri.getAuthority())) {
            authority = AUTHORITY_TTF;
        }
        // The numeric type is turned back into its path string, so the returned path mirrors the
        // "/<type>/<app_id>" form of the request.
        return authority.buildUpon()
                .encodedPath(DB.getTypeString(newUri.first))
                .appendPath(Long.toString(newUri.second)).build();
                
    }
    
    /**
     * Callers have to use insert, which updates an existing entry itself.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update only happens via insert.
        throw new IllegalStateException();
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        // The URI must have the form "/<type>/<id>"; fewer segments or a non-numeric id throw
        // before the database is opened.
        int type = DB.getTypeFromString(segments.get(0));
        long id = Long.parseLong(segments.get(1));
        final DB db = DB.get(getContext());
        int count;
        // Removing the auto-sync status and marking the entry deleted share one transaction; the
        // returned count comes from markEntryAsDeleted, and the entry row is marked rather than
        // removed.
        db.beginTransaction();
        try
        {
            db.deleteAutoSyncStatus(id, type);
            count = db.markEntryAsDeleted(id, type);
            db.setTransactionSuccessful();
        }
        finally
        {
            // endTransaction runs before close on both the normal and the exception path.
            db.endTransaction();
            db.close();
        }
        return count;
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri url, String mode) throws FileNotFoundException {        
        
        int fileType;
        File f = null;
        DB db;
        int fileMode;
        long appId;
        String command;
        List<String> pathSegments;
        
        // The expected form is "/<type>/<app_id>/<command>" with command "w" for upload, "r" for
        // the project file or "d" for a downloaded file.
        pathSegments = url.getPathSegments();
        fileType = DB.getTypeFromString(pathSegments.get(0));
        appId = Long.parseLong(pathSegments.get(1));
        command = pathSegments.get(2);
        db = DB.get(getContext());
        try
        {
            if ("w".equals(command)) // Write => file to be uploaded
            {
                fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY;
                try
                {
                    // named by the type the service sends for the host this is called through
                    int fileTypeInCloud = SimpleSyncService.getFileType(AbstractSync.initPrefs(getContext()),
                            AUTHORITY.getAuthority().equals(url.getAuthority()));
                    f = db.createUploadFile(fileType, appId, fileTypeInCloud);
                }
                catch (IOException e)
                {
                    // openFile may only throw FileNotFoundException, so the IOException is wrapped
                    // with its message and kept as the cause.
                    throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
                }
            }
            else
            {
                fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
                if ("r".equals(command)) // Read
                {
                    f = db.getProjectFile(fileType, appId);
                }
                else if ("d".equals(command)) // Download
                {
                    f = db.getDownloadFile(fileType, appId);
                }
                else
                {
                    // Unknown commands throw here; the finally block still closes the DB.
                    throw new IllegalArgumentException();
                }
            }
            // When DB finds no file, the caller gets null instead of a descriptor.
            if (f != null)
                return ParcelFileDescriptor.open(f, fileMode);
            return null;
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * Looks up the entry by app id and type; an existing row is updated through its "_id",
     * otherwise a new entry is added. Both writes use the "name" and "app_time" values and the
     * selected service id. It returns (type, app id) for building the result URI, and the DB is
     * closed on every path.
     */
    private Pair<Integer, Long> addOrUpdateEntry(Uri url, ContentValues values) {
        List<String> pathSegments = url.getPathSegments();
        int type = DB.getTypeFromString(pathSegments.get(0));
        final DB db = DB.get(getContext());
        try {
            long appId = Long.parseLong(pathSegments.get(1));
            ContentValues entry = db.getEntry(appId, type);
            int serviceId = AbstractSync.initPrefs(getContext()).getInt("selected_service", 0);
            // The service check comes after getEntry, so a missing service still closes the DB
            // through the finally block.
            if (serviceId == 0)
                throw new IllegalStateException("No cloud service selected " + serviceId);
            
            if(entry != null) // existing entry: update, else add
                db.updateEntry(entry.getAsLong("_id"), -1L, values.getAsString("name"), 
                        values.getAsLong("app_time"), serviceId);
            else
                db.addEntry(appId, values.getAsString("name"), values.getAsLong("app_time"), type, serviceId);
            return new Pair<>(type, appId);
        } finally {
            db.close();
        }
    }
    
    /**
     * Rebuilds the map from app id to (device time, deleted) for the currently selected service
     * and publishes it with a single volatile write. Rows whose deleted value is 1 become true and
     * every other value becomes false; if an app id appears twice, the later row wins. A null
     * cursor publishes an empty map, so later queries do not reload it.
     */
    static void updateTimestampCache(DB db, Context context) {
        // filled before it is published, so concurrent queries never see a half-filled map
        HashMap<Long, Pair<Long, Boolean>> cache = new HashMap<>();
        // device times of the entries of the selected service
        Cursor c = db.getCloudEntryDeviceTimes(AbstractSync.initPrefs(context).getInt("selected_service", 0));
        // moveToFirst is false for an empty cursor, which leaves the map empty and skips the
        // do-while loop.
        if (c != null && c.moveToFirst()) {
            int baseColIdx = c.getColumnIndex("app_id");
            int deviceColIdx = c.getColumnIndex("device_time");
            int delColIdx = c.getColumnIndex("deleted");
            do {
                long baseId = c.getLong(baseColIdx);
                long deviceTime = c.getLong(deviceColIdx);
                int deleted = c.getInt(delColIdx);
                cache.put(baseId, new Pair<>(deviceTime, deleted == 1));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        // This one assignment publishes the finished map; readers in query never see it while it
        // is being filled.
        sTimestampCache = cache;
    }
}
