/*
 * Runs a manual, user-driven sync between the app's entries and a cloud copy through a bound
 * background service. The activity owns the views and button states, while a retained headless
 * fragment binds SimpleSyncService, exchanges Messenger messages with it, and keeps the progress,
 * error and metadata flags so they survive recreation. The expected order is: the service connects
 * and the lock is granted, the user fetches cloud metadata, app and cloud entries are merged into
 * one list, then the user starts the download and may cancel it. Service replies arrive on a
 * Handler, update the nested adapter's rows, and call back into whichever activity is currently
 * attached.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hosts the buttons and the entry list; service-driven changes reach it only through
 * ManualSyncFragment, and onCreate finishes it when AbstractSync.getSync() returns null.
 */
public final class ManualSyncActivity extends BaseActivity {

    /**
     * Disabled while metadata or file downloads run and re-enabled by fragmentHasMetadata or
     * downloadFinished.
     */
    private Button mSelectFolderButton;
    /**
     * Created on first launch and looked up by tag after recreation, so the same retained instance
     * carries state across configuration changes.
     */
    private ManualSyncFragment mFragment;


    @Override
    protected void onCreate (final Bundle instanceState) {
        // The window feature has to be requested before super.onCreate and setContentView,
        // otherwise the indeterminate spinner driven by setInProgress cannot be shown.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(instanceState);
        setContentView(R.layout.activity_manual_sync);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        // With the drawer indicator disabled, the toolbar's navigation icon acts as up and is
        // routed through onBackPressed, so the in-progress guard there applies to it as well.
        drawerToggle.setToolbarNavigationClickListener(v -> ManualSyncActivity.this.onBackPressed());
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
        // show back register as up indicator in action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // True when launched with the SYNC_DOWN action; it is passed to the fragment, which
        // forwards it to the service as the tt extra, and it also picks the notification action
        // below.
        boolean tt = "de.ixsatro.tt.plugin.simplesync.SYNC_DOWN".equals(getIntent().getAction());
        FragmentManager fm = getSupportFragmentManager();
        // Only a fresh start creates the fragment; after recreation the retained one is found by
        // tag, since adding another would run its onCreate and bind the service a second time.
        if (instanceState == null) {
            mFragment = new ManualSyncFragment();
            final Bundle args = new Bundle();
            args.putBoolean("tt", tt);
            mFragment.setArguments(args);
            fm.beginTransaction()
                    .add(mFragment, "manual_sync_fragment")
                    .commit();
        } else {
            mFragment = (ManualSyncFragment) fm.findFragmentByTag("manual_sync_fragment");
        }

        // Restores the spinner from the fragment's flag, because a metadata fetch or file download
        // may still be running across recreation.
        setSupportProgressBarIndeterminateVisibility(mFragment.isInProgress());
        mSelectFolderButton = findViewById(R.id.select_folders);
        final TextView emptyView = findViewById(R.id.empty);
        // Zero means no empty text was stored yet, so the layout's default text is kept.
        final int emptyTextId = mFragment.getEmptyTextId();
        if (emptyTextId != 0) emptyView.setText(emptyTextId);

        // Folder selection is shown only when SiSyApp reports hasTT; selectFolders still handles
        // the other case with a dialog.
        findViewById(R.id.select_folders).setVisibility(SiSyApp.get().hasTT() ? View.VISIBLE : View.GONE);

        final ListView list = findViewById(R.id.list);
        View listItemView = LayoutInflater.from(this).inflate(R.layout.list_item_manual_sync, list, false);
        ((TextView) listItemView.findViewById(R.id.name)).setText(R.string.name);
        ((TextView) listItemView.findViewById(R.id.status)).setText(R.string.status);
        ((TextView) listItemView.findViewById(R.id.app_time)).setText(R.string.app_time);
        ((TextView) listItemView.findViewById(R.id.cloud_time)).setText(R.string.cloud_time);
        // header row with the column titles
        list.setHeaderDividersEnabled(true);
        // Added as a non-selectable header built from the row layout, so its four column titles
        // line up with the entry rows.
        list.addHeaderView(listItemView, null, false);
        list.setEmptyView(emptyView);
        // The adapter is null until the service connects; updateList sets it on the list again
        // once entries arrive.
        list.setAdapter(mFragment.getAdapter());

        findViewById(R.id.download_cloud_metadata).setOnClickListener(this::getMetadataFromCloud);
        findViewById(R.id.perform_synchronization).setOnClickListener(this::performSynchronization);
        findViewById(R.id.cancel).setOnClickListener(this::cancelSync);
        findViewById(R.id.select_folders).setOnClickListener(this::selectFolders);
        final ToggleButton nameConflictToggle = findViewById(R.id.name_conflict_toggle);
        // strategy 0 is the default and shown as checked
        final boolean uniqueName = getPrefs().getInt("name_conflict_strategy", 0) == 0;
        nameConflictToggle.setChecked(uniqueName);
        nameConflictToggle.setOnCheckedChangeListener((compoundButton, newState) -> getPrefs().edit()
                .putInt("name_conflict_strategy", newState ? 0 : 1)
                .apply());

        // Order matters: an error hides the download state, which hides the metadata state, which
        // hides the plain connected state.
        if (instanceState != null) {
            if (mFragment.hasError()) setHasError();
            else if (mFragment.isDownloading()) {
                // as performSynchronization left them
                mSelectFolderButton.setEnabled(false);
                nameConflictToggle.setEnabled(false);
            }
            else if (mFragment.hasMetadata()) fragmentHasMetadata();
            else if (mFragment.isConnected()) serviceIsConnected();
            // Cancel is usable only while a file download is running.
            findViewById(R.id.cancel).setEnabled(mFragment.isDownloading());

            // Re-shows the wrong password hint, since the fragment's flag outlives the views that
            // displayed it.
            if (mFragment.isWrongPwdTextShown()) showWrongPwdText();
        }

        // No sync client is available: post a notification whose tap fires the SYNC action chosen
        // from tt, then finish this screen.
        if (AbstractSync.getSync() == null) {
            // no valid access data: notify the user and close
            final NotificationManagerCompat nm = NotificationManagerCompat.from(ManualSyncActivity.this);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), NotificationChannelHelper.getImportantChannelId()).setSmallIcon(R.drawable.noti_icon);
            final String msg = getString(R.string.access_data_invalid_msg);
            builder.setContentTitle(getString(R.string.access_data_invalid_title))
                    .setContentText(msg)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setSubText(msg);
            final PendingIntent pi;
            final String intentAction;
            if (tt) {
                intentAction = "de.ixsatro.tt.plugin.simplesync.SYNC";
            } else {
                intentAction = "de.ixsatro.ttf.plugin.simplesync.SYNC";
            }
            // FLAG_IMMUTABLE is only available from API 23; both branches use FLAG_CANCEL_CURRENT
            // so an earlier pending intent with request code 2 is replaced.
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
                flags |= PendingIntent.FLAG_CANCEL_CURRENT;
            } else flags |= PendingIntent.FLAG_CANCEL_CURRENT;
            pi = PendingIntent.getActivity(ManualSyncActivity.this, 2, new Intent(intentAction), flags);
            builder.setContentIntent(pi);
            // Without the notification permission the notice is skipped silently, but the activity
            // still finishes.
            if (ContextCompat.checkSelfPermission(ManualSyncActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                nm.notify(2, builder.build());
            }

            finish();
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 is the folder picker started in selectFolders; a confirmed selection
        // empties the list and requires fetching metadata again before the sync button can be
        // enabled.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // clear all entries from adapter
            mFragment.clearAdapter();
            findViewById(R.id.download_cloud_metadata).setEnabled(true);
            findViewById(R.id.perform_synchronization).setEnabled(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        getMenuInflater().inflate(R.menu.manual_sync, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Shows the manual sync help text in a plain dialog.
        case R.id.help:
            new AlertDialog.Builder(this)
                    .setTitle(R.string.help)
                    .setMessage(R.string.help_manual_sync)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        default: return true;
        }
    }


    @Override
    public void onBackPressed () {
        // Leaving is refused while a metadata fetch or file download runs, because finishing would
        // destroy the retained fragment, which unlocks and unbinds the service in its onDestroy.
        if (mFragment.isDownloading() || mFragment.isInProgress()) {
            new AlertDialog.Builder(ManualSyncActivity.this)
                    .setMessage(R.string.back_not_possible)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else super.onBackPressed();
    }


    /**
     * Disables the metadata button and folder selection before asking the fragment;
     * fragmentHasMetadata re-enables folder selection when the service replies, while the metadata
     * button stays off until a new folder selection or a new connection.
     */
    public void getMetadataFromCloud (final View button) {
        if (Network.isConnected(this)) {
            button.setEnabled(false);
            mSelectFolderButton.setEnabled(false);
            mFragment.getMetadataFromCloud();
        } else {
            showNoNetworkDialog();
        }
    }


    /**
     * Locks the controls that must not change during a file download and enables cancel;
     * downloadFinished restores them on MSG_DOWNLOAD_FINISHED, while on MSG_DOWNLOAD_FAILED only
     * the spinner and the error dialog change. The sync button itself stays disabled afterwards.
     */
    public void performSynchronization (final View button) {
        if (Network.isConnected(this)) {
            button.setEnabled(false);
            mSelectFolderButton.setEnabled(false);
            findViewById(R.id.name_conflict_toggle).setEnabled(false);
            findViewById(R.id.cancel).setEnabled(true);
            mFragment.performDownload();
        } else {
            showNoNetworkDialog();
        }
    }


    /**
     * Asks for confirmation first; only the positive button sends MSG_CANCEL_DOWNLOAD, and the
     * negative one just closes the dialog.
     */
    public void cancelSync (final View button) {
        new AlertDialog.Builder(ManualSyncActivity.this)
                .setTitle(R.string.cancel_synchronization)
                .setMessage(R.string.cancel_synchronization_msg)
                .setNegativeButton(R.string.cancel_synchronization_dont, null)
                .setPositiveButton(R.string.cancel_synchronization, (dialog1, which) -> {
                    //protect from multiple confirmations
                    button.setEnabled(false);
                    mFragment.cancelSync();
                }).show();
    }


    /**
     * With hasTT the folder picker opens with multiple choice allowed and returns through
     * onActivityResult with request code 1; without it a dialog offers installation instead.
     */
    public void selectFolders (View view) {
        if (SiSyApp.get().hasTT()) {
            final Intent intent = new Intent("de.ixsatro.tt.plugin.simplesync.SELECT_FOLDER")
                    .putExtra("select_folder_single_choice", false);
            startActivityForResult(intent, 1);
        } else {
            new OnlyTTHasCloudFolderSelection()
                    .show(getSupportFragmentManager(), "othcfs");
        }
    }


    /**
     * Enables metadata download once the fragment holds the service lock, both after connection
     * and when the activity is recreated.
     */
    void serviceIsConnected() {
        final View button = findViewById(R.id.download_cloud_metadata);
        if (button != null) button.setEnabled(true);
    }


    /**
     * Sync is enabled only if at least one row has status 1 or 5, as checked by
     * EntriesAdapter.canBeSynchronized.
     */
    void fragmentHasMetadata() {
        // re-enable select folders button
        mSelectFolderButton.setEnabled(true);
        // enable sync button
        final View button = findViewById(R.id.perform_synchronization);
        if (button != null) button.setEnabled(mFragment.canBeSynchronized());
    }


    /**
     * Posting defers the change to the list's UI queue; setting the adapter again also covers
     * onCreate having attached a null adapter before the service connected.
     */
    void updateList (final BaseAdapter adapter) {
        final ListView list = findViewById(R.id.list);
        if (list != null) {
            list.post(() -> {
                adapter.notifyDataSetChanged();
                list.setAdapter(adapter);
            });
        }
    }


    /**
     * Restores the controls disabled by performSynchronization; the sync button is not re-enabled
     * here.
     */
    void downloadFinished() {
        // re-enable select folders button
        mSelectFolderButton.setEnabled(true);
        // disable cancel button
        final View button = findViewById(R.id.cancel);
        if (button != null) {
            button.setEnabled(false);
            findViewById(R.id.name_conflict_toggle).setEnabled(true);
        }
    }


    /**
     * Called by the fragment from inside runOnUiThread.
     */
    private void setEmptyViewText(final int text_id) {
        final TextView emptyView = findViewById(R.id.empty);
        if (emptyView != null) emptyView.setText(text_id);
    }


    /**
     * Drives the toolbar spinner made available by the window feature requested in onCreate.
     */
    void setInProgress(final boolean inProgress) {
        setSupportProgressBarIndeterminateVisibility(inProgress);
    }


    /**
     * Generic error dialog; the fragment's mHasError flag makes onCreate show it again after
     * recreation.
     */
    void setHasError() {
        new AlertDialog.Builder(ManualSyncActivity.this)
                .setTitle(R.string.error_title)
                .setMessage(R.string.error_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }


    /**
     * The hint is only made visible; nothing in this class hides it again.
     */
    private void showWrongPwdText () {
        // show wrong password help text
        final View tw = findViewById(R.id.wrong_pwd);
        if (tw != null) tw.post(() -> tw.setVisibility(View.VISIBLE));
    }


    /**
     * Headless fragment retained across configuration changes, so the service binding, its
     * Messenger and the adapter outlive any single activity instance. It binds through the
     * application context, and reaches the activity only via getActivity(), which is null while
     * detached.
     */
    public static final class ManualSyncFragment extends Fragment implements ServiceConnection {

        private Context mAppContext;

        /**
         * Outgoing channel to the service; null before connection, after disconnection or after a
         * failed send, which is exactly what isConnected reports.
         */
        Messenger mSiSySeMessenger;
        /**
         * These flags are read by a recreated activity to restore its buttons, spinner, error
         * dialog and password hint.
         */
        final AtomicBoolean mHasMetadata = new AtomicBoolean(false);
        final AtomicBoolean mIsDownloading = new AtomicBoolean(false);
        final AtomicBoolean mInProgress = new AtomicBoolean(false);
        final AtomicBoolean mHasError = new AtomicBoolean(false);
        final AtomicBoolean mShowWrongPwdText = new AtomicBoolean(false);

        private EntriesAdapter mAdapter;

        private int mEmptyTextId; // needed for state restoring


        @Override
        public void onCreate (final @Nullable Bundle instanceState) {
            super.onCreate(instanceState);
            // Retention keeps this instance, with its binding and flags, when the activity is
            // recreated, so onDestroy runs only when the activity really goes away.
            setRetainInstance(true);
            mAppContext = SiSyApp.get().getApplicationContext();
            final boolean tt = getArguments().getBoolean("tt");
            // BIND_AUTO_CREATE starts the service if needed; the result arrives in
            // onServiceConnected below.
            mAppContext.bindService(new Intent(mAppContext, SimpleSyncService.class).putExtra("tt", tt), this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }


        @Override
        public void onDestroy () {
            // MSG_UNLOCK releases the lock taken after binding; the finally clears the messenger
            // even if sending throws, before the service is unbound.
            try {
                messageToService(SimpleSyncService.MSG_UNLOCK);
            } finally {
                mSiSySeMessenger = null;
            }
            mAppContext.unbindService(this);
            super.onDestroy();
        }


        /**
         * Sends a bare message code with no payload or reply target; a RemoteException drops the
         * messenger, so later sends become no-ops and isConnected turns false.
         */
        private void messageToService (final int msg) {
            if (mSiSySeMessenger != null) {
                try {
                    mSiSySeMessenger.send(Message.obtain(null, msg));
                } catch (RemoteException e) {
                    mSiSySeMessenger = null;
                }
            }
        }


        /**
         * Empties the rows and sends MSG_BEFORE_DOWNLOAD, the same message sent during connection
         * setup.
         */
        public void clearAdapter() {
            if (mAdapter != null) mAdapter.clear();
            messageToService(SimpleSyncService.MSG_BEFORE_DOWNLOAD);
        }


        public BaseAdapter getAdapter () {
            return mAdapter;
        }


        public boolean hasMetadata() {
            return mHasMetadata.get();
        }


        public boolean isDownloading () {
            return mIsDownloading.get();
        }


        /**
         * False while the service is not connected, since the adapter only exists after
         * onServiceConnected.
         */
        public boolean canBeSynchronized() {
            return mAdapter != null && mAdapter.canBeSynchronized();
        }


        /**
         * The metadata flag is cleared first so a recreated activity does not enable sync from an
         * earlier result; MSG_DOWNLOADED_META sets it again.
         */
        public void getMetadataFromCloud () {
            mHasMetadata.set(false);
            setInProgress(true);
            messageToService(SimpleSyncService.MSG_DOWNLOAD_META);
        }


        /**
         * mIsDownloading stays true until MSG_DOWNLOAD_FINISHED or MSG_DOWNLOAD_FAILED arrives,
         * and onBackPressed refuses to leave while it is set.
         */
        public void performDownload () {
            mIsDownloading.set(true);
            setInProgress(true);
            messageToService(SimpleSyncService.MSG_DOWNLOAD_MANUAL);
        }


        private void cancelSync() {
            messageToService(SimpleSyncService.MSG_CANCEL_DOWNLOAD);
        }


        /**
         * Update list on UI thread.
         */
        void updateList () {
            // Does nothing while detached; the next attached activity picks the adapter up in its
            // onCreate.
            final ManualSyncActivity activity = (ManualSyncActivity) getActivity();
            if (activity != null) activity.updateList(mAdapter);
        }


        public boolean isConnected() {
            return mSiSySeMessenger != null;
        }


        /**
         * The flag is stored before the activity is touched, so a call made while detached still
         * reaches the recreated activity through isInProgress.
         */
        private void setInProgress (final boolean inProgress) {
            mInProgress.set(inProgress);
            final ManualSyncActivity activity = (ManualSyncActivity) getActivity();
            if (activity != null) activity.setInProgress(inProgress);
        }


        /**
         * Same pattern: the flag survives detachment and onCreate of a recreated activity shows
         * the dialog again.
         */
        private void setHasError () {
            mHasError.set(true);
            final ManualSyncActivity activity = (ManualSyncActivity) getActivity();
            if (activity != null) activity.setHasError();
        }


        private void showWrongPwdText () {
            mShowWrongPwdText.set(true);
            final ManualSyncActivity activity = (ManualSyncActivity) getActivity();
            if (activity != null) activity.showWrongPwdText();
        }


        public boolean hasError() {
            return mHasError.get();
        }


        public boolean isWrongPwdTextShown () {
            return mShowWrongPwdText.get();
        }


        public boolean isInProgress() {
            return mInProgress.get();
        }


        @Override
        public void onServiceConnected (final ComponentName className, final IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mSiSySeMessenger = new Messenger(service);
            // A new adapter per connection, so a reconnect starts from an empty list.
            mAdapter = new EntriesAdapter(this);
            try {
                // lock_on_bind asks the service for a lock. The reply comes as MSG_GET_PREV_LOCK to
                // the messenger set in replyTo.
                Bundle b = new Bundle(1);
                b.putBoolean("lock_on_bind", true);
                Message msg = Message.obtain(null,
                        SimpleSyncService.MSG_GET_PREV_LOCK,
                        b);
                // ServiceConnection callbacks run on the main thread, so this Handler is tied to
                // the main looper and handleServiceMessage runs there.
                final Messenger sMessenger = new Messenger(new Handler(ManualSyncFragment.this::handleServiceMessage));
                msg.replyTo = sMessenger;
                // If sending fails, mAdapter stays set but the service counts as disconnected.
                mSiSySeMessenger.send(msg);
            } catch (RemoteException e) {
                mSiSySeMessenger = null;
            }
        }


        /**
         * Dispatches each service reply: setup replies finish the connection, list replies fill
         * the adapter, per-entry replies change one row's status by id, and finish or fail replies
         * clear progress and update the activity. Unknown codes return false, so the Handler's own
         * handleMessage gets them.
         */
        private boolean handleServiceMessage (final Message msg) {
            Log.d("MSA.hsm", "S "+msg.what);
            // keep a copy, the message may be recycled before the UI runnables run
            final int what = msg.what;
            switch (what) {
                // reply to the lock request
                case SimpleSyncService.MSG_GET_PREV_LOCK:
                    // Setup finishes at once only if the service reports no earlier lock.
                    // Otherwise it waits for MSG_UNLOCKED, which finishes it the same way.
                    if (msg.obj instanceof Bundle && !((Bundle) msg.obj).getBoolean("has_previous_lock", false)) {
                        finishOnServiceConnected();
                    }
                    break;

                case SimpleSyncService.MSG_UNLOCKED:
                    finishOnServiceConnected();
                    break;

                // Lists arrive as Bundles keyed "0", "1" and so on, each holding one entry Bundle;
                // app entries need to come first, since passCloudEntries matches against rows
                // already present and only app rows start at status 0.
                case SimpleSyncService.MSG_APP_ENTRIES: mAdapter.passAppEntries((Bundle) msg.obj); break;
                case SimpleSyncService.MSG_CLOUD_ENTRIES: mAdapter.passCloudEntries((Bundle) msg.obj); break;

                // per entry messages, obj is a Bundle containing the _id String
                case SimpleSyncService.MSG_ENTRY_UP_TO_DATE:
                case SimpleSyncService.MSG_FILE_APPLIED:
                    // Both codes mark the row finished; updateStatus then turns a row whose app
                    // time is not older than its cloud time into status 7, shown as OK.
                    mAdapter.entryProcessed(textFromBundle((Bundle) msg.obj)); break;
                case SimpleSyncService.MSG_FILE_SKIPPED: mAdapter.rejectEncrypted(textFromBundle((Bundle) msg.obj)); break;
                case SimpleSyncService.MSG_START_DOWNLOAD: mAdapter.downloading(textFromBundle((Bundle) msg.obj)); break;
                case SimpleSyncService.MSG_FILE_DOWNLOADED: mAdapter.downloadFinished(textFromBundle((Bundle) msg.obj)); break;
                case SimpleSyncService.MSG_FILE_BANNED: mAdapter.entryIsInvalid(textFromBundle((Bundle) msg.obj)); break;
                case SimpleSyncService.MSG_FILE_WIPED: mAdapter.wrongPassword(textFromBundle((Bundle) msg.obj)); break;

                // metadata download finished or failed
                case SimpleSyncService.MSG_DOWNLOADED_META:
                case SimpleSyncService.MSG_DOWNLOAD_META_FAILED: {
                    // done separates success from failure so one block serves both codes.
                    final boolean done = what == SimpleSyncService.MSG_DOWNLOADED_META;

                    if (done) mHasMetadata.set(true);

                    final ManualSyncActivity activity = (ManualSyncActivity) getActivity();
                    // When detached only the flags change, and the recreated activity reads
                    // hasMetadata and hasError in onCreate.
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            setInProgress(false);
                            if (done) {
                                activity.fragmentHasMetadata();
                            } else {
                                setHasError();
                            }
                        });
                    } else {
                        // kept for the recreated activity
                        setInProgress(false);
                        if (!done) setHasError();
                    }
                    break;
                }
                case SimpleSyncService.MSG_FILE_FORBIDDEN:
                    // nothing to do here
                    break;

                // synchronization finished or failed
                case SimpleSyncService.MSG_DOWNLOAD_FINISHED:
                case SimpleSyncService.MSG_DOWNLOAD_FAILED: {
                    // Cleared before touching the activity, so a recreated one already sees the
                    // download as over.
                    mIsDownloading.set(false);
                    final ManualSyncActivity activity = (ManualSyncActivity) getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            setInProgress(false);
                            if (what == SimpleSyncService.MSG_DOWNLOAD_FINISHED) {
                                activity.downloadFinished();
                            } else {
                                setHasError();
                            }
                        });
                    } else {
                        setInProgress(false);
                        if (what == SimpleSyncService.MSG_DOWNLOAD_FAILED) setHasError();
                    }
                    break;
                }

                default: return false;
            }
            return true;
        }


        /**
         * Per-entry messages carry the entry _id under the key "string".
         */
        private String textFromBundle (final Bundle data) {
            return data.getString("string");
        }


        /**
         * Runs once no earlier lock is pending: MSG_LOCK_AFTER_ON_BIND is sent before
         * MSG_BEFORE_DOWNLOAD, and only then is the metadata button enabled.
         */
        private void finishOnServiceConnected() {
            messageToService(SimpleSyncService.MSG_LOCK_AFTER_ON_BIND);
            messageToService(SimpleSyncService.MSG_BEFORE_DOWNLOAD);

            final ManualSyncActivity activity = (ManualSyncActivity) getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> activity.serviceIsConnected());
            }
        }


        @Override
        public void onServiceDisconnected (final ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mAdapter = null;
            mSiSySeMessenger = null;

            // Clears a spinner left by a request whose reply can no longer arrive.
            if (isInProgress()) {
                setInProgress(false);
            }
        }


        /**
         * Stores and shows the empty list text on the UI thread.
         */
        private void setEmptyViewText (final int text_id) {
            final ManualSyncActivity activity = (ManualSyncActivity) getActivity();
            // mEmptyTextId is stored only when an activity is attached, on the UI thread together
            // with the view update.
            if (activity != null) activity.runOnUiThread(() -> {
                mEmptyTextId = text_id;
                activity.setEmptyViewText(text_id);
            });
        }


        private int getEmptyTextId () {
            return mEmptyTextId;
        }


        /**
         * Holds the merged rows, one EntryEntry per app or cloud entry, sorted by name. Rows are
         * found by a linear id search, and each change calls back into the fragment to refresh the
         * ListView.
         */
        final static class EntriesAdapter extends BaseAdapter {

            final int dateUtilsFormat = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;

            /**
             * Row model; mStatus indexes the status text array in getView, values 0 to 9.
             */
            static final class EntryEntry implements Comparable<EntryEntry> {

                final String mId;
                final String mName;
                /**
                 * Times are milliseconds as expected by DateUtils; 0 means missing on that side.
                 */
                long mAppTime;
                long mCloudTime;

                boolean mFinished; // set when the entry has been processed
                int mStatus;


                EntryEntry (final String id, final String name, final long appTime, final long cloudTime, final int status) {
                    mId = id;
                    mName = name;
                    mAppTime = appTime;
                    mCloudTime = cloudTime;
                    mFinished = false;
                    mStatus = status;
                }


                /**
                 * Cloud time 0 gives 4, app time 0 gives 5, app older than cloud gives 1,
                 * otherwise 3, or 7 once finished. Example: app 1000 and cloud 2000 give 1; after
                 * downloadFinished copies 2000 into the app time, 2000 is not less than 2000, so
                 * the result is 3, or 7 after a finished message.
                 */
                void updateStatus() {
                    // status values index the status texts in getView
                    if (mCloudTime == 0) mStatus = 4;
                    else if (mAppTime == 0) mStatus = 5;
                    else if (mAppTime < mCloudTime) mStatus = 1;
                    else mStatus = mFinished ? 7 : 3;
                }


                @Override
                public int compareTo(final EntryEntry another) {
                    // Ordering uses the name only; Collections.sort is stable, so rows with equal
                    // names keep their relative order.
                    return mName.compareTo(another.mName);
                }


                /**
                 * Returns true if the entry is newer in the cloud (status 1)
                 * or new (status 5).
                 */
                private boolean canBeSynchronized() {
                    return mStatus == 1
                            || mStatus == 5;
                }

            }

            final ArrayList<EntryEntry> mEntries;
            final WeakReference<ManualSyncFragment> mFragment;


            EntriesAdapter (ManualSyncFragment fragment) {
                mEntries = new ArrayList<>();
                // don't let fragment be hold strongly to avoid fragment leak
                mFragment = new WeakReference<>(fragment);
            }


            void clear() {
                mEntries.clear();
                notifyDataSetChanged();
            }


            @Override
            public int getCount () {
                return mEntries.size();
            }


            @Override
            public Object getItem (final int position) {
                return mEntries.get(position);
            }


            @Override
            public long getItemId(int position) {
                // Positions double as ids, which is why hasStableIds returns false.
                return position;
            }


            @Override
            public boolean hasStableIds() {
                return false;
            }


            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                // Inflates once per recycled row and caches the four TextViews in tags keyed by
                // their own ids, so rebinding skips findViewById.
                if (convertView == null) {
                    final Context context = parent.getContext();
                    convertView = LayoutInflater.from(context)
                            .inflate(R.layout.list_item_manual_sync, parent, false);
                    convertView.setTag(R.id.name, convertView.findViewById(R.id.name));
                    convertView.setTag(R.id.app_time, convertView.findViewById(R.id.app_time));
                    convertView.setTag(R.id.cloud_time, convertView.findViewById(R.id.cloud_time));
                    convertView.setTag(R.id.status, convertView.findViewById(R.id.status));
                }

                // Positions exclude the header row; the ListView offsets them before calling the
                // adapter.
                final EntryEntry entry = mEntries.get(position);

                ((TextView) convertView.getTag(R.id.name)).setText(entry.mName);

                ((TextView) convertView.getTag(R.id.app_time))
                        .setText(entry.mAppTime != 0
                                ? DateUtils.formatDateTime(parent.getContext(), entry.mAppTime, dateUtilsFormat)
                                : "");

                ((TextView) convertView.getTag(R.id.cloud_time))
                        .setText(entry.mCloudTime != 0
                                ? DateUtils.formatDateTime(parent.getContext(), entry.mCloudTime,  dateUtilsFormat)
                                : "");

                ((TextView) convertView.getTag(R.id.status)).setText(new int[] {R.string.status_pending,
                        R.string.newer_in_cloud,
                        R.string.downloading,
                        R.string.updating,
                        R.string.not_in_cloud,
                        R.string._new,
                        R.string.invalid_file,
                        android.R.string.ok,
                        R.string.no_encryption_for_ttf,
                        R.string.wrong_password}[entry.mStatus]);

                return convertView;
            }


            /**
             * Linear scan, so each per-entry message costs time proportional to the row count;
             * unknown ids give null, and every caller then does nothing.
             */
            private EntryEntry findEntry (final String id) {
                EntryEntry entry;
                for (int i = 0; i < mEntries.size(); i++) {
                    entry = mEntries.get(i);
                    if (id.equals(entry.mId)) return entry;
                }
                return null;
            }


            /**
             * Merges cloud entries into the rows. A known id gets its cloud time and a recomputed
             * status; an unknown id with a name is added with app time 0 and status 5; afterwards
             * rows still at 0 become 4. Example: app rows A (1000) and B, cloud entries A (2000)
             * and C: A becomes 1, C is added as 5, B stays 0 and then becomes 4.
             */
            void passCloudEntries (final Bundle entries) {
                final int numPrevElements = mEntries.size();
                final int numCloudElements = entries.size();
                // Reserves room for the larger side only; further adds just grow the list.
                mEntries.ensureCapacity(Math.max(numCloudElements, numPrevElements));
                int i;
                for (i = 0; i < numCloudElements; i++) {
                    final Bundle b = entries.getBundle(Integer.toString(i));
                    final String id = b.getString("_id");
                    final long cloudTime = b.getLong("cloud_time");
                    final EntryEntry entry = findEntry(id);
                    if (entry != null) {
                        entry.mCloudTime = cloudTime;
                        entry.updateStatus();
                    } else {
                        final String name = b.getString("name");
                        if (name != null) {
                            mEntries.add(new EntryEntry(id,
                                    name,
                                    0,
                                    cloudTime,
                                    5));
                        }
                    }
                }
                // Sorting is needed only when cloud-only rows were appended, because in-place
                // updates keep the order.
                if (mEntries.size() != numPrevElements) Collections.sort(mEntries);

                // entries left without a cloud counterpart are not in the cloud
                for (i = 0; i < mEntries.size(); i++) {
                    final EntryEntry entry = mEntries.get(i);
                    if (entry.mStatus == 0) entry.mStatus = 4;
                }

                // Refreshes even when nothing changed; the empty text applies only if neither side
                // produced rows.
                mFragment.get().updateList();
                if (mEntries.isEmpty()) mFragment.get().setEmptyViewText(R.string.empty_list_no_cloud_entries);
            }


            /**
             * Appends the app's entries at status 0, with app time read from the entry's
             * cloud_time field and cloud time 0, to be completed by passCloudEntries. Rows are
             * added to whatever the list already holds.
             */
            void passAppEntries (final Bundle entries) {
                final int numElements = entries.size();
                if (numElements > 0) {
                    mEntries.ensureCapacity(numElements);
                    for (int i = 0; i < numElements; i++) {
                        final Bundle e = entries.getBundle(Integer.toString(i));
                        // skip entries without a name and deleted entries
                        final String name = e.getString("name");
                        if (name != null) {
                            if (!e.getBoolean("deleted")) {
                                mEntries.add(new EntryEntry(e.getString("_id"),
                                        name,
                                        e.getLong("cloud_time"),
                                        0,
                                        0));
                            }
                        }
                    }
                    Collections.sort(mEntries);
                    mFragment.get().updateList();
                }
                // Checked even when numElements is zero, in which case no refresh happens but the
                // empty text is still set.
                if (mEntries.isEmpty()) mFragment.get().setEmptyViewText(R.string.empty_list_no_prev_entries);
            }


            /**
             * Status 2 shows downloading until downloadFinished or another per-entry message
             * replaces it.
             */
            void downloading (final String id) {
                final EntryEntry entry = findEntry(id);
                if (entry != null) {
                    entry.mStatus = 2;
                    mFragment.get().updateList();
                }
            }


            void downloadFinished (final String id) {
                final EntryEntry entry = findEntry(id);
                if (entry != null) {
                    // Copying the cloud time makes both times equal, so updateStatus yields 3, or
                    // 7 if the row is already finished.
                    entry.mAppTime = entry.mCloudTime;
                    entry.updateStatus();

                    mFragment.get().updateList();
                }
            }


            /**
             * Finishing only affects rows present on both sides whose app time is not older;
             * others keep 1, 4 or 5.
             */
            void entryProcessed (final String id) {
                final EntryEntry entry = findEntry(id);
                if (entry != null) {
                    entry.mFinished = true;
                    entry.updateStatus();
                    mFragment.get().updateList();
                }
            }


            void entryIsInvalid (final String id) {
                final EntryEntry entry = findEntry(id);
                if (entry != null) {
                    // Status 6 shows the invalid file text.
                    entry.mStatus = 6;
                    mFragment.get().updateList();
                }
            }


            void rejectEncrypted (final String id) {
                final EntryEntry entry = findEntry(id);
                if (entry != null) {
                    // Status 8 shows the text that encryption is not available.
                    entry.mStatus = 8;
                    mFragment.get().updateList();
                }
            }


            /**
             * Besides status 9, raises the wrong password hint through the fragment, whose flag
             * stays set for the fragment's lifetime.
             */
            void wrongPassword (final String id) {
                final EntryEntry entry = findEntry(id);
                if (entry != null) {
                    entry.mStatus = 9;
                    mFragment.get().updateList();
                    mFragment.get().showWrongPwdText();
                }
            }


            /**
             * True as soon as one row has status 1 or 5; an empty list gives false and keeps the
             * sync button disabled.
             */
            boolean canBeSynchronized () {
                for (int i = 0; i < mEntries.size(); i++) {
                    if (mEntries.get(i).canBeSynchronized())
                        return true;
                }
                return false;
            }

        }
    }


    /**
     * Shown instead of the folder picker when hasTT is false; the positive button opens the market
     * URI given in the code with ACTION_VIEW.
     */
    public final static class OnlyTTHasCloudFolderSelection extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.msg_only_supported_with_tt)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.install_tt, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=de.ixsatro.tt"))))
                    .create();
        }

    }

}
