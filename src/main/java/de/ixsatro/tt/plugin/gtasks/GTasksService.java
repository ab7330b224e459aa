/*
 * Mirrors task lists held by a host app's content provider into Google Tasks, running each request
 * intent one at a time on the IntentService worker thread. onHandleIntent picks a branch by
 * action: with a connection, ADD, UPDATE and DELETE call add and delete at once; offline, they
 * leave a row in GDB with status 1 (to add) or 2 (to delete), which a later NETWORK intent
 * replays. add reads the tasks through getTaskData, whose provider URI depends on mStartedByTT,
 * creates the remote list and its tasks in batches, and rolls both sides back on failure. Failures
 * become notifications, and a broadcast tells the app when Google Tasks changed.
 */
package de.ixsatro.tt.plugin.gtasks;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import de.ixsatro.tt.plugin.simplesync.Network;
import de.ixsatro.tt.plugin.simplesync.NotificationChannelHelper;
import de.ixsatro.tt.plugin.simplesync.R;
import de.ixsatro.tt.plugin.simplesync.SiSyApp;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * Intents are handled one after another on a single worker thread, so the per-intent field
 * mStartedByTT is never shared by two requests at once.
 */
public final class GTasksService extends IntentService {

    /**
     * Task source for requests from the tt actions; the ttf actions read from AUTHORITY_GET_TTF
     * instead.
     */
    private static final Uri AUTHORITY_GET_TT = Uri.parse("content://de.ixsatro.tt.provider.gtasks.GET");
    private static final Uri AUTHORITY_GET_TTF = Uri.parse("content://de.ixsatro.ttf.provider.gtasks.GET");

    /**
     * Boxed so it can be null between intents; getTaskData unboxes it, so add may only run after
     * one of the action branches has set it.
     */
    private Boolean mStartedByTT;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public GTasksService() {
        super("gtasks");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        Log.d("GTS.onHandleIntent", "START");
        final String action = i.getAction();
        // -1 when the extra is missing.
        final long id = i.getLongExtra("_id", -1);
        final String type = i.getStringExtra("type");
        final String name = i.getStringExtra("name");
        // "p" maps to 0 and "s" to 1, the type numbers GDB stores; the NETWORK branch maps them
        // back the same way.
        final int t;
        if ("p".equals(type)) {
            t = 0;
        } else if ("s".equals(type)) {
            t = 1;
        } else if ("de.ixsatro.tt.plugin.gtasks.NETWORK".equals(action)) {
            // NETWORK carries no type: each pending list brings its own.
            t = -1;
        } else {
            // Thrown before the try block, so the caller gets no notification and no database is
            // opened.
            throw new IllegalArgumentException("Wrong type: " + type + " with action " + action + " and extras " + i.getExtras());
        }

        // Closed in the finally block whatever branch runs.
        GDB db = new GDB(this);
        // set once Google Tasks has been changed, so the app gets notified at the end
        boolean updated = false;

        try {
            final boolean con = Network.isConnected(this);
            // For the ttf actions this flag must be set before anything is done; the tt actions
            // act without it.
            final boolean edited = i.getBooleanExtra("de.ixsatro.tt.plugin.simplesync.MainActivity.a", false);
            // set when a change could not be sent because there is no connection
            boolean waitForNetwork = false;

            if ("de.ixsatro.tt.plugin.gtasks.ADD".equals(action) || "de.ixsatro.ttf.plugin.gtasks.ADD".equals(action)) {
                Log.d("GTS.onHandleIntent", "ADD");
                // Decides which provider getTaskData queries for this request.
                mStartedByTT = "de.ixsatro.tt.plugin.gtasks.ADD".equals(action);
                if (edited || mStartedByTT) {
                    if (con) {
                        add(db, id, type, t, name);
                        updated = true;
                    } else {
                        pendingAdd(db, id, type, t, name);
                        waitForNetwork = true;
                    }
                }
            } else if ("de.ixsatro.tt.plugin.gtasks.UPDATE".equals(action) || "de.ixsatro.ttf.plugin.gtasks.UPDATE".equals(action)) {
                mStartedByTT = "de.ixsatro.tt.plugin.gtasks.UPDATE".equals(action);
                // Online only, no queue: an exported list is replaced by one with the current tasks.
                if ((edited || mStartedByTT) && con && db.tasklistIdForAppId(id, t) != -1) {
                    delete(db, id, type, t, name);
                    add(db, id, type, t, name);
                    updated = true;
                }
            } else if ("de.ixsatro.tt.plugin.gtasks.DELETE".equals(action) || "de.ixsatro.ttf.plugin.gtasks.DELETE".equals(action)) {
                Log.d("GTS.onHandleIntent", "DELETE");
                mStartedByTT = "de.ixsatro.tt.plugin.gtasks.DELETE".equals(action);
                if (edited || mStartedByTT) {
                    if (con) {
                        delete(db, id, type, t, name);
                        updated = true;
                    } else {
                        // marked for deletion (status 2), which NETWORK deletes
                        db.setTasklistStatus(db.tasklistIdForAppId(id, t), 2);
                        waitForNetwork = true;
                    }
                }
            } else if ("de.ixsatro.tt.plugin.gtasks.NETWORK".equals(action)) {
                // a pending list does not record its host: the tasks come from the one present
                mStartedByTT = SiSyApp.get().hasTT();
                if (con) {
                    // send the lists that were added while offline, then remove the ones marked for deletion
                    try {
                        // The finally block makes the deletions run even when sending a pending
                        // list throws; that exception reaches the outer catch only after the
                        // deletions.
                        try (Cursor pc = db.getTasklistAppIdsWithStatus(1, new String[]{"app_id", "type", "title"})) {
                            while (pc.moveToNext()) {
                                final long appId = pc.getLong(pc.getColumnIndex("app_id"));
                                final int listType = pc.getInt(pc.getColumnIndex("type"));
                                final String typeString = listType == 0 ? "p" : "s";
                                final String title = pc.getString(pc.getColumnIndex("title"));
                                // The row found here has status 1, so add passes its early check
                                // and removes this pending row once the new list is stored.
                                add(db, appId, typeString, listType, title);
                            }
                            // Set only after every pending list went through; if one fails, no
                            // broadcast is sent even though deletions may have run.
                            updated = true;
                        }
                    } finally {
                        try (Cursor dc = db.getTasklistAppIdsWithStatus(2, new String[]{"app_id", "type", "title"})) {
                            while (dc.moveToNext()) {
                                final long appId = dc.getLong(dc.getColumnIndex("app_id"));
                                final int listType = dc.getInt(dc.getColumnIndex("type"));
                                final String typeString = listType == 0 ? "p" : "s";
                                final String title = dc.getString(dc.getColumnIndex("title"));
                                delete(db, appId, typeString, listType, title);
                            }
                        }
                    }
                } else {
                    waitForNetwork = true;
                }
            }

            if (waitForNetwork) {
                // Reached only when no exception was thrown.
                Network.waitForNetwork(this, null);
            }

        } catch (UserRecoverableAuthIOException uraioe) {
            accessDataInvalid();
        } catch (QuotaExceededException qee) {
            showNotification(R.string.gtasks_service_not_available_title, getString(R.string.gtasks_quota_exceeded), 5);
        } catch (SocketTimeoutException ste) {
            showNotification(R.string.gtasks_service_not_available_title, getString(R.string.msg_timeout), 4);
        } catch (GoogleJsonResponseException gjre) {
            // The HTTP status code is shown in the message text.
            showNotification(R.string.gtasks_failed, getString(R.string.gtasks_service_not_available_text, gjre.getStatusCode()), 3);
        } catch (Exception e) {
            showNotification(R.string.gtasks_failed, getString(R.string.msg_gtasks_try_again_later), 1);
            // DontReportException comes from add, which has already sent its report to ACRA, so it
            // is not reported twice.
            if (!(e instanceof DontReportException)) {
                Log.d("GTS.oHI", throwableToString(e));
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } finally {
            // Cleared so no later intent can use a stale value.
            mStartedByTT = null;
            db.close();
            Log.d("GTS.onHandleIntent", "ENDE");
            if (updated) {
                // Only receivers holding the CLOUDSYNC permission get this; it is sent even when a
                // later step of this intent failed.
                sendBroadcast(new Intent("de.ixsatro.tt.CLOUDSYNC_UPDATE").putExtra("action", action), "de.ixsatro.tt.CLOUDSYNC");
            }
        }
    }

    /**
     * The id not identifies the notification, so a later call with the same id replaces it.
     */
    private void showNotification(int titleId, String text, int not) {
        final NotificationCompat.Builder builder = getDefaultNotificationBuilder();
        builder.setContentTitle(getString(titleId))
                .setContentText(text)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(not, builder.build());
    }

    /**
     * Builds at most two levels: index 0 holds tasks whose parent is not a known task, and index 1
     * holds every deeper task, flattened under its top-level ancestor. A row counts as a child
     * only if its parent row came earlier in the cursor. Any exception is printed and whatever was
     * collected so far is returned.
     */
    private ArrayList<ArrayList<TaskData>> getTaskData(long id, String type) {
        final Uri auth = mStartedByTT ? AUTHORITY_GET_TT : AUTHORITY_GET_TTF;
        // Both the id and the type are passed to the provider as selection arguments.
        Cursor c = getContentResolver().query(auth, null, "app_id=?", new String[]{Long.toString(id), type}, null);

        final ArrayList<ArrayList<TaskData>> taskData = new ArrayList<>();
        Log.d("GTS.getTaskData", "C " + (c != null ? c.getCount() : 0));
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Tasks that have at least one incomplete child row; these survive the filter
                    // after the loop.
                    final HashSet<TaskData> firstLevelRemoveList = new HashSet<>();
                    // Tasks that appear as parent of any row, complete or not.
                    final HashSet<TaskData> firstLevelList = new HashSet<>();
                    // App id to TaskData for every incomplete task read so far, used to resolve
                    // parent chains.
                    final LongSparseArray<TaskData> parents = new LongSparseArray<>();
                    final int iID = c.getColumnIndex("_id");
                    final int iN = c.getColumnIndex("name");
                    final int iPID = c.getColumnIndex("parent_id");
                    final int iD = c.getColumnIndex("description");
                    final int iET = c.getColumnIndex("endtime");
                    final int iP = c.getColumnIndex("progress");
                    final StringBuilder taskName = new StringBuilder();
                    do {
                        int progress = c.getInt(iP);
                        final long parentAppId = c.getLong(iPID);
                        // Null when the parent is unknown or was itself skipped as complete.
                        final TaskData firstLevelElement = parents.get(parentAppId);
                        if (firstLevelElement != null) firstLevelList.add(firstLevelElement);
                        // Rows with progress 100 or more are not exported, but they still mark
                        // their parent in firstLevelList above.
                        if (progress < 100) {
                            taskName.setLength(0);
                            final long appId = c.getLong(iID);
                            final String name = c.getString(iN);
                            final String description = c.getString(iD);
                            int endTime = c.getInt(iET);
                            int level = 0;
                            long topParentAppId = parentAppId;
                            long nextParentAppId = parentAppId;
                            TaskData parent;
                            // prefix the name with the titles of the known parents
                            while ((parent = parents.get(nextParentAppId)) != null) {
                                nextParentAppId = parent.getParentAppId();
                                if (nextParentAppId != -1) {
                                    taskName.append(parent.getTitle()).append(" - ");
                                    topParentAppId = nextParentAppId;
                                }
                                level = 1;
                            }
                            taskName.append(name);

                            // endtime is read in seconds and stored in milliseconds, e.g. 1000
                            // becomes 1000000.
                            final TaskData task = new TaskData(appId, -1L, topParentAppId, null, taskName.toString(), description, endTime * 1000L, 0L, progress);
                            parents.put(appId, task);
                            // Adds empty levels until index level exists, e.g. size 1 and level 1
                            // adds one list.
                            if (taskData.size() <= level) {
                                for (int i = taskData.size(); i <= level; i++) {
                                    taskData.add(new ArrayList<TaskData>());
                                }
                            }
                            taskData.get(level).add(task);
                            // May add null for a task with no known parent; HashSet accepts it and
                            // nothing matches it later.
                            firstLevelRemoveList.add(firstLevelElement);
                        }
                    } while (c.moveToNext());

                    // Left over are tasks whose child rows were all complete. Example: A with a
                    // single child D at progress 100 puts A in firstLevelList only, so A is
                    // dropped from the output; had A also an incomplete child B, A would stay.
                    firstLevelList.removeAll(firstLevelRemoveList);
                    for (ArrayList<TaskData> tdlist : taskData) {
                        tdlist.removeAll(firstLevelList);
                    }
                    while (taskData.size() > 100) taskData.remove(taskData.size() - 1);
                    Log.d("GTS.getTaskData", "# of tasks " + taskData.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return taskData;
    }

    /**
     * Returns null after showing the invalid-access notification when no account is stored in the
     * "gtasks" preferences; add and delete then return without doing anything.
     */
    private Tasks getService() {
        final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/tasks"));
        final SharedPreferences pref = getSharedPreferences("gtasks", Context.MODE_PRIVATE);
        final String accountName = pref.getString("accountName", null);
        if (accountName != null) {
            // The account type falls back to "com.google" when only the name is stored.
            final Account account = new Account(accountName, pref.getString("accountType", "com.google"));
            credential.setSelectedAccount(account);
        }
        if (credential.getSelectedAccountName() == null) {
            accessDataInvalid();
            return null;
        }
        final HttpTransport transport = AndroidHttp.newCompatibleTransport();
        final AndroidJsonFactory jsonFactory = new AndroidJsonFactory();
        // Tasks client
        return new Tasks.Builder(transport, jsonFactory, credential).setApplicationName("Project Schedule - CloudSync").build();
    }

    /**
     * Sends one local list to Google Tasks: creates the remote list, stores it in GDB, then
     * inserts its tasks level by level. On failure the local row and the remote list are removed
     * again and the exception is rethrown. It returns silently when there is no account, Play
     * services need user action, the list already exists and is not pending, or there is nothing
     * to send.
     */
    private void add(final GDB db, final long id, final String type, final int t, final String name) throws UserRecoverableAuthIOException {
        Log.d("GTS.add", "START");
        ArrayList<ArrayList<TaskData>> taskList;

        final Tasks service = getService();
        if (service == null) {
            Log.d("GTS.add", "ENDE");
            return;
        }
        int isPlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (GoogleApiAvailability.getInstance().isUserResolvableError(isPlayServicesAvailable)) {
            accessDataInvalid();
            Log.d("GTS.add", "ENDE");
            return;
        }
        final long ex = db.tasklistIdForAppId(id, t);
        Log.d("GTS.add", "ex " + ex);
        // A list already exported (status other than 1) is not sent twice; status 1 means a
        // pending offline add that is sent now.
        if (ex != -1 && db.getTasklistStatus(ex) != 1) {
            Log.d("GTS.add", "ENDE");
            return;
        }

        taskList = getTaskData(id, type);
        Log.d("GTS.add", "TaskData " + taskList);
        // Nothing is created for an empty task set, and any pending row stays in GDB.
        if ((taskList == null) || taskList.isEmpty()) {
            Log.d("GTS.add", "ENDE");
            return;
        }

        final NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // delete uses the same formula, so both share one progress notification per list, e.g. id
        // 5 gives 2147483642.
        final int nbId = Integer.MAX_VALUE - (int) id;
        final NotificationCompat.Builder nb = getDefaultNotificationBuilder();
        nb.setContentTitle(getString(R.string.gtasks_add_tasklist))
                .setContentText(getString(R.string.gtasks_contacting_service))
                .setProgress(0, 0, true)
                .setAutoCancel(false)
                .setOngoing(true);
        NM.notify(nbId, nb.build());

        ArrayList<Throwable> retryExceptions = new ArrayList<>(1);
        long dbTLId = -1;
        TaskList createdList = null;

        // The body runs once: after a recorded failure retry becomes 1 and the condition retry < 1
        // ends the loop.
        int retry = 0;
        boolean doRet = true;
        try {
            do {
                Log.d("GTS.add", "Try " + retry);
                try {
                    String googleTasklistId;

                    TaskList gtl = new TaskList();
                    gtl.setTitle(name);
                    // The remote list is created before the local row, and both are tracked so the
                    // catch block below can undo them.
                    createdList = service.tasklists().insert(gtl).execute();
                    googleTasklistId = createdList.getId();

                    final long tlId = db.addTasklist(id, t, googleTasklistId, name);
                    dbTLId = tlId;

                    Log.d("GTS.add", "List created");

                    final LongSparseArray<String> idsGoogle = new LongSparseArray<>(taskList.size());

                    // Level 0 is executed in its own batch before level 1 is queued, so the Google
                    // ids of top-level tasks are already in idsGoogle when their children look up
                    // a parent.
                    for (final ArrayList<TaskData> tdList : taskList) {
                        BatchRequest batch = service.batch();

                        // responses arrive in the order the inserts were queued
                        final JsonBatchCallback<Task> callback = new JsonBatchCallback<Task>() {

                            int pos = 0;
                            int progress = 0;

                            @Override
                            public void onSuccess(Task task, HttpHeaders responseHeaders) {
                                final TaskData lti = tdList.get(pos);
                                // Recorded so tasks of the next level can find their Google
                                // parent.
                                idsGoogle.put(lti.getAppId(), task.getId());
                                db.addTask(tlId, lti.getAppId(), task.getId(), lti.getTitle(), lti.getNotes(), lti.getDueTime(), task.getUpdated().getValue(), lti.getProgress());
                                progress++;
                                // After the last task of this level the notification text changes.
                                if (pos == tdList.size() - 1) {
                                    NM.notify(nbId, nb.setContentText(getString(R.string.gtasks_inserting_data)).build());
                                }
                                pos++;
                            }

                            @Override
                            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
                                // the next response belongs to the next task
                                pos++;
                            }
                        };

                        for (TaskData lti : tdList) {
                            Task gTask = new Task()
                                    .setTitle(lti.getTitle())
                                    .setNotes(lti.getNotes())
                                    .setDue(new DateTime(lti.getDueTime()))
                                    .setStatus(lti.getProgress() != 100 ? "needsAction" : "completed");

                            // Null for top-level tasks and for children whose parent insert
                            // failed; those children are created without a parent.
                            final String parentId = idsGoogle.get(lti.getParentAppId());
                            Tasks.TasksOperations.Insert insert = service.tasks().insert(createdList.getId(), gTask);
                            if (parentId != null) {
                                insert.setParent(parentId);
                            }
                            insert.queue(batch, callback);
                        }

                        Log.d("GTS.add", "Add batch #" + taskList.indexOf(tdList));
                        batch.execute();
                    }
                    // Marks success, so no DontReportException is thrown after the loop.
                    doRet = false;
                    // the pending row (status 1) of a list sent from NETWORK is done with
                    if (ex != -1) db.deleteTaskList(ex);
                    Log.d("GTS.add", "Finished");
                    break;
                } catch (UserRecoverableAuthIOException uraioe) {
                    throw uraioe;
                } catch (GoogleJsonResponseException gjre) {
                    // 403 is treated as quota exhaustion; the outer catch rolls back without
                    // reporting and onHandleIntent shows the quota notification.
                    if (gjre.getStatusCode() == 403) {
                        throw new QuotaExceededException();
                    }
                    retryExceptions.add(gjre);
                    Log.d("GTS.add", "   Exception " + throwableToString(gjre));
                } catch (IOException | SyncException ioe) {
                    retryExceptions.add(ioe);
                    Log.d("GTS.add", "   Exception " + throwableToString(ioe));
                } catch (Exception e) {
                    // On the first attempt, other exceptions pass through unchanged.
                    if (retry > 0) {
                        throw new DontReportException();
                    }
                    throw e;
                }
                retry++;
            } while (retry < 1);

            // Reached only when the attempt failed with an exception recorded in retryExceptions.
            if (doRet) {
                throw new DontReportException();
            }
        } catch (UserRecoverableAuthIOException uraioe) {
            throw uraioe;
        } catch (Exception e) {
            // Each recorded failure is attached as "retry 0", "retry 1" and so on, the report is
            // sent, and the keys are removed so later reports do not carry them.
            if (!(e instanceof QuotaExceededException) && !retryExceptions.isEmpty()) {
                ErrorReporter reporter = ACRA.getErrorReporter();
                int num = retryExceptions.size();
                for (int i = 0; i < num; i++) {
                    reporter.putCustomData("retry " + i, throwableToString(retryExceptions.get(i)));
                }
                retryExceptions.clear();
                reporter.handleSilentException(e);
                for (int i = 0; i < num; i++) {
                    reporter.removeCustomData("retry " + i);
                }
            }
            // Undoes the local row first, then tries to delete the remote list; a failing remote
            // delete is ignored so the original exception is the one rethrown.
            if (dbTLId != -1) {
                Log.d("GTS.add", "Wieder l\u00f6schen");
                db.deleteTaskList(dbTLId);
            }
            if (createdList != null) {
                try {
                    service.tasklists().delete(createdList.getId()).execute();
                } catch (Exception ignore) {
                }
            }
            throw e;
        } finally {
            // The ongoing progress notification is removed in every outcome, including the early
            // returns after the try.
            NM.cancel(nbId);
        }

        Log.d("GTS.add", "ENDE");
    }

    /**
     * Returns the full stack trace as text for logs and ACRA custom data.
     */
    public static String throwableToString(Throwable e) {
        StringWriter s = new StringWriter();
        e.printStackTrace(new PrintWriter(s));
        return s.toString();
    }

    /**
     * Stores the list with status 1 and no Google id; NETWORK later reads back its app id, type
     * and title.
     */
    private void pendingAdd(GDB db, long id, String type, int t, String name) {
        db.addTasklistWithStatus(id, t, null, name, 1);
    }

    /**
     * The local row is removed before the remote call, so if that call fails the IOException
     * propagates with the row already gone. A list added and deleted while offline was stored by
     * pendingAdd without a Google id, so only its local row is removed.
     */
    private void delete(GDB db, long id, String type, int t, String name) throws IOException {
        Log.d("GTS.delete", "START");
        Tasks service = getService();
        if (service == null) {
            Log.d("GTS.delete", "ENDE");
            return;
        }
        int isPlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (GoogleApiAvailability.getInstance().isUserResolvableError(isPlayServicesAvailable)) {
            accessDataInvalid();
            Log.d("GTS.delete", "ENDE");
            return;
        }

        final NotificationCompat.Builder nb = getDefaultNotificationBuilder();
        nb.setContentTitle(getString(R.string.gtasks_delete_tasklist))
                .setContentText(name)
                .setProgress(0, 0, true)
                .setAutoCancel(false)
                .setOngoing(true);
        final NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final int nbId = Integer.MAX_VALUE - (int) id;
        if (NM != null) NM.notify(nbId, nb.build());
        try {
            final String googleTasklistId = db.gtasksIdForAppId(id, t);
            final long dbTLId = db.tasklistIdForAppId(id, t);
            db.deleteTaskList(dbTLId);
            Log.d("GTS.delete", "gt-id " + googleTasklistId);
            // Skipped when no Google id is stored, so no remote call is made.
            if (googleTasklistId != null) service.tasklists().delete(googleTasklistId).execute();
        } finally {
            if (NM != null) NM.cancel(nbId);
        }
        Log.d("GTS.delete", "ENDE");
    }

    /**
     * Builder for progress and error messages on the info channel.
     */
    private NotificationCompat.Builder getDefaultNotificationBuilder() {
        return new NotificationCompat.Builder(getBaseContext(), NotificationChannelHelper.getInfoChannelId()).setSmallIcon(R.drawable.noti_icon);
    }

    /**
     * Same builder, but on the important channel, for the invalid-access warning.
     */
    private NotificationCompat.Builder getWarningNotificationBuilder() {
        return new NotificationCompat.Builder(getBaseContext(), NotificationChannelHelper.getImportantChannelId()).setSmallIcon(R.drawable.noti_icon);
    }

    /**
     * Asks the user to fix account access; tapping the notification opens GTasksActivity, and id 2
     * keeps a single such notification.
     */
    private void accessDataInvalid() {
        // FLAG_IMMUTABLE is added only from API level 23, where it exists; FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GTasksActivity.class), flags);
        NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final NotificationCompat.Builder builder = getWarningNotificationBuilder();
        builder.setContentTitle(getString(R.string.access_data_invalid_title))
                .setContentText(getString(R.string.access_data_invalid_msg))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (NM != null) NM.notify(2, builder.build());
    }

    /**
     * Unchecked, so it can leave add without a throws clause; add skips reporting it and
     * onHandleIntent turns it into the quota notification.
     */
    private static final class QuotaExceededException extends RuntimeException {
    }

    /**
     * Marks a failure that was already reported or need not be; onHandleIntent shows the generic
     * failure notification and skips ACRA.
     */
    private static final class DontReportException extends RuntimeException {
    }
}
