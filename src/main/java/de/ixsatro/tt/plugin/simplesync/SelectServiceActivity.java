/*
 * Lets the user pick one of four cloud services in a spinner, sign in through that service's login
 * activity, and test the login before finishing with the choice as the activity result. The
 * activity drives the views, while a retained MainFragment with no view holds the sync clients,
 * runs each login test on a background thread and stays bound to SimpleSyncService. Test results
 * reach the fragment through AbstractSync.LoginCallback and are passed to the activity on the UI
 * thread. If the activity is stopped at that moment, the fragment parks the outcome in
 * mTestLoginState and replays it from activityStarts. Position 0 means no service, and ids 1 to 4
 * select BoxSync, DropboxSync, GoogleDriveSync and MSGraphSync and their login activities.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.box.BoxLoginActivity;
import de.ixsatro.tt.plugin.simplesync.clients.box.BoxSync;
import de.ixsatro.tt.plugin.simplesync.clients.dropbox.DropboxLoginActivity;
import de.ixsatro.tt.plugin.simplesync.clients.dropbox.DropboxSync;
import de.ixsatro.tt.plugin.simplesync.clients.googledrive.GoogleDriveLoginActivity;
import de.ixsatro.tt.plugin.simplesync.clients.googledrive.GoogleDriveSync;
import de.ixsatro.tt.plugin.simplesync.clients.msgraph.MSGraphLoginActivity;
import de.ixsatro.tt.plugin.simplesync.clients.msgraph.MSGraphSync;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;

import org.acra.ACRA;

public final class SelectServiceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Retained fragment, found again by its tag after recreation so its clients, pending result
     * and binding carry over.
     */
    private MainFragment mFragment;
    /**
     * Spinner position of the chosen service, where 0 is the entry with no service.
     */
    private int mSelectedService;
    /**
     * Service id handed in by the caller; kept across recreation and returned on finish so the
     * service change can be detected.
     */
    private int mInitialService;
    /**
     * Last login failure, held for the bug report button and cleared once sent.
     */
    private Exception mException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // With the drawer indicator disabled, the toolbar navigation icon acts as a back button.
        toggle.setToolbarNavigationClickListener(v -> onBackPressed());
        toggle.setDrawerIndicatorEnabled(false);
        toggle.syncState();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // On first creation the ids come from the intent and the fragment is added without a view;
        // on recreation both ids come from the saved state and the retained fragment is looked up
        // by tag.
        if (savedInstanceState == null) {
            mSelectedService = mInitialService = getIntent().getIntExtra("selected_service", 0);
            mFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(mFragment, "main_fragment").commit();
        } else {
            mSelectedService = savedInstanceState.getInt("selected_service");
            mInitialService = savedInstanceState.getInt("initial_service");
            mFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("main_fragment");
        }

        // An out-of-range id falls back to position 0.
        if (mSelectedService < 0 || mSelectedService > getNumberOfServices()) {
            mSelectedService = 0;
        }

        // Guards against a tag lookup that found no fragment.
        if (mFragment != null) {
            mFragment.setServiceIds(mSelectedService, mInitialService);
        }
        findViewById(R.id.installCloudApp).setOnClickListener(this);
        findViewById(R.id.accountLogin).setOnClickListener(this);
        findViewById(R.id.send_bug_report).setOnClickListener(this);
        findViewById(R.id.finishButton).setOnClickListener(this);
        Spinner spinner = findViewById(R.id.serviceSpinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 disables all three buttons, while any other position is handled by
                // cloudServiceSelected.
                findViewById(R.id.installCloudApp).setEnabled(position != 0);
                if (position > 0) {
                    cloudServiceSelected(position);
                } else {
                    findViewById(R.id.accountLogin).setEnabled(false);
                    findViewById(R.id.finishButton).setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selecting the position leads the spinner to call onItemSelected, which sets the button
        // states and, when an email is stored for the service, starts a login test.
        spinner.setSelection(mSelectedService);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Spinner spinner = findViewById(R.id.serviceSpinner);
        // The spinner position is saved rather than mSelectedService, because choosing position 0
        // never updates mSelectedService.
        outState.putInt("selected_service", spinner.getSelectedItemPosition());
        outState.putInt("initial_service", mInitialService);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lets the fragment replay a login outcome that arrived while the activity was stopped.
        mFragment.activityStarts();
    }

    @Override
    protected void onStop() {
        // From here until onStart, login outcomes are parked in the fragment instead of touching
        // the views.
        mFragment.activityStops();
        super.onStop();
    }

    /**
     * For example, choosing position 2 with a stored email and a connected network shows the login
     * button as account change, disables finish and calls callTestLogin, so finish is enabled
     * again only from loginSucceeded.
     */
    void cloudServiceSelected(int selectedServiceId) {
        mSelectedService = selectedServiceId;
        mFragment.setServiceIds(selectedServiceId, mInitialService);
        boolean hasCloudApp = hasCloudServiceApp(selectedServiceId);
        Button installCloudApp = findViewById(R.id.installCloudApp);
        installCloudApp.setEnabled(!hasCloudApp);
        installCloudApp.setText(hasCloudApp ? R.string.cloud_app_is_installed : R.string.install_cloud_app);

        String email = getStoredEmailForService(selectedServiceId);

        Button accountLogin = findViewById(R.id.accountLogin);
        accountLogin.setEnabled(true);
        accountLogin.setText(email == null ? R.string.account_login : R.string.account_change);

        findViewById(R.id.finishButton).setEnabled(false);
        if (email != null) {
            if (Network.isConnected(this)) {
                callTestLogin();
            } else {
                showNoNetworkDialog();
            }
        } else {
            // With no stored account there is nothing to test, so the test status views are
            // hidden.
            findViewById(R.id.testServiceProgressBar).setVisibility(View.INVISIBLE);
            findViewById(R.id.testServiceText).setVisibility(View.INVISIBLE);
            findViewById(R.id.send_bug_report).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.installCloudApp) {
            installCloudServiceApp(mSelectedService);
        } else if (id == R.id.accountLogin) {
            if (Network.isConnected(this)) {
                // the request code is the service id
                switch (mSelectedService) {
                    case 1:
                        startActivityForResult(new Intent(this, BoxLoginActivity.class), 1);
                        break;
                    case 2:
                        startActivityForResult(new Intent(this, DropboxLoginActivity.class), 2);
                        break;
                    case 3:
                        startActivityForResult(new Intent(this, GoogleDriveLoginActivity.class), 3);
                        break;
                    case 4:
                        startActivityForResult(new Intent(this, MSGraphLoginActivity.class), 4);
                        break;
                }
            } else {
                showNoNetworkDialog();
            }
        } else if (id == R.id.finishButton) {
            // Finish is enabled only after a successful test, so has_data_in_cloud reflects that
            // test.
            setResult(RESULT_OK, new Intent().putExtra("selected_service", mSelectedService).putExtra("initial_service", mInitialService).putExtra("has_data_in_cloud", mFragment.hasDataInCloud()));
            // Refreshes the provider's timestamp cache before closing the database; a failure
            // there is ignored, and the finally block finishes the activity either way.
            try {
                DB db = DB.get(this);
                SimpleSyncProvider.updateTimestampCache(db, this);
                db.close();
            } catch (Exception e) {
            } finally {
                finish();
            }
        } else if (id == R.id.send_bug_report) {
            // Sends the stored failure once and clears it, so a second tap sends nothing.
            if (mException != null) {
                ACRA.getErrorReporter().handleException(mException, false);
                mException = null;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 23: user granted access after a recoverable auth error
        if (requestCode == 23) {
            // After the user grants access, the login is tested again, which also tells whether the
            // cloud holds data.
            if (resultCode == RESULT_OK) {
                callTestLogin();
            }
        } else {
            // Any other request code comes from a login activity, and RESULT_OK there leads to a
            // test of the new account.
            if (resultCode == RESULT_OK) {
                callTestLogin();
            } else if (resultCode == RESULT_FIRST_USER && data != null) {
                // a failed sign-in hands on its exception, which the bug report sends
                loginFailed((Exception) data.getSerializableExtra("stacktrace"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the progress state and hands the test to the fragment, which answers through
     * loginSucceeded or loginFailed.
     */
    private void callTestLogin() {
        findViewById(R.id.testServiceProgressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.testServiceText).setVisibility(View.VISIBLE);
        findViewById(R.id.send_bug_report).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.testServiceText)).setText(R.string.msg_contacting_service);
        mFragment.testLogin(mSelectedService);
    }

    /**
     * Runs on the UI thread, called either through runOnUiThread or directly on replay from
     * activityStarts.
     */
    void loginSucceeded() {
        findViewById(R.id.testServiceProgressBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.finishButton).setEnabled(true);
        TextView resultView = findViewById(R.id.testServiceText);
        resultView.setVisibility(View.VISIBLE);
        resultView.setText(R.string.msg_contacting_service_finished);
    }

    /**
     * A SyncException that wraps a recoverable auth error is unwrapped so the consent screen can
     * be shown; its result returns under request code 23 and starts a new test. Any other failure
     * shows the failed message, and the bug report button appears only for a non-null exception,
     * which a replayed failure never has.
     */
    void loginFailed(Exception e) {
        if (e instanceof SyncException && e.getCause() instanceof UserRecoverableAuthIOException) {
            e = (Exception) e.getCause();
        }
        if (e instanceof UserRecoverableAuthIOException) {
            Intent allowAccessIntent = ((UserRecoverableAuthIOException) e).getIntent();
            startActivityForResult(allowAccessIntent, 23);
        } else {
            findViewById(R.id.testServiceProgressBar).setVisibility(View.INVISIBLE);
            mException = e;
            if (e != null) {
                e.printStackTrace();
                findViewById(R.id.send_bug_report).setVisibility(View.VISIBLE);
            }
            TextView resultView = findViewById(R.id.testServiceText);
            resultView.setVisibility(View.VISIBLE);
            resultView.setText(R.string.msg_contacting_service_failed);
        }
    }

    /**
     * Being retained, the fragment is not recreated with the activity, so a login thread started
     * before rotation still reports to this same callback object.
     */
    public static final class MainFragment extends Fragment implements AbstractSync.LoginCallback, ServiceConnection {
        private BoxSync mBoxSync;
        private DropboxSync mDropboxSync;
        private GoogleDriveSync mGoogleDriveSync;
        private int mSelectedService;
        private int mInitialService;
        /**
         * Outcome of a test that ended while the activity was stopped, either TRUE or FALSE, and
         * null when nothing is pending.
         */
        private Boolean mTestLoginState;
        private boolean mHasInCloudData;
        /**
         * Read and written only in synchronized methods, together with mTestLoginState, because
         * login callbacks run on the login thread.
         */
        private boolean mActivityAvailable;
        /**
         * Application context, so the service binding doesn't depend on an activity that may be
         * recreated.
         */
        private Context mAppContext;
        /**
         * Set while bound to SimpleSyncService, and null otherwise.
         */
        private Messenger mMessenger;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With retention, onDestroy runs when the activity really ends rather than on each
            // recreation.
            setRetainInstance(true);
            mAppContext = SiSyApp.get().getApplicationContext();
            mActivityAvailable = true;
            mAppContext.bindService(new Intent(mAppContext, SimpleSyncService.class), this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        @Override
        public void onDestroy() {
            // Without a connected messenger, MSG_CLEAR_DB_AND_FILES can't be sent. The binding is
            // released either way.
            if (mMessenger != null) {
                // MSG_CLEAR_DB_AND_FILES is sent only when a previously configured service was
                // switched to a different one. A RemoteException is ignored.
                if (mInitialService != 0 && mInitialService != mSelectedService) {
                    try {
                        mMessenger.send(Message.obtain(null, SimpleSyncService.MSG_CLEAR_DB_AND_FILES));
                    } catch (RemoteException e) {
                    }
                }
            }
            mAppContext.unbindService(this);
            super.onDestroy();
        }

        void setServiceIds(int selected, int initial) {
            mSelectedService = selected;
            mInitialService = initial;
        }

        /**
         * Replays a parked outcome at most once; the finally clears it even if the callback
         * throws, and a parked failure is replayed as null since the exception isn't kept.
         */
        synchronized void activityStarts() {
            mActivityAvailable = true;
            if (mTestLoginState != null) {
                try {
                    SelectServiceActivity activity = (SelectServiceActivity) getActivity();
                    if (activity != null) {
                        if (mTestLoginState) {
                            activity.loginSucceeded();
                        } else {
                            activity.loginFailed(null);
                        }
                    }
                } finally {
                    mTestLoginState = null;
                }
            }
        }

        synchronized void activityStops() {
            mActivityAvailable = false;
        }

        /**
         * Box, Dropbox and Google Drive clients are created on first use and reused, while the
         * MSGraphSync client is fetched again on each test.
         */
        private BoxSync getBox() {
            if (mBoxSync == null) {
                mBoxSync = BoxSync.get(SiSyApp.get().hasTT());
            }
            return mBoxSync;
        }

        private DropboxSync getDropbox() {
            if (mDropboxSync == null) {
                mDropboxSync = DropboxSync.get(SiSyApp.get().hasTT());
            }
            return mDropboxSync;
        }

        private GoogleDriveSync getGoogleDrive() {
            if (mGoogleDriveSync == null) {
                mGoogleDriveSync = GoogleDriveSync.get(SiSyApp.get().hasTT());
            }
            return mGoogleDriveSync;
        }

        /**
         * Ids other than 1 to 4 leave sync null and start no test.
         */
        void testLogin(int serviceId) {
            AbstractSync sync = null;
            switch (serviceId) {
                case 1:
                    sync = getBox();
                    break;
                case 2:
                    sync = getDropbox();
                    break;
                case 3:
                    sync = getGoogleDrive();
                    break;
                case 4:
                    sync = MSGraphSync.get(SiSyApp.get().hasTT());
                    break;
            }
            if (sync != null) {
                sync.clearCloudDirSelection();
                AbstractSync loginSync = sync;
                // login runs on a new plain thread and reports through this fragment's
                // LoginCallback methods.
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        loginSync.login(MainFragment.this);
                    }
                };
                thread.start();
            }
        }

        @Override
        public synchronized void loginSucceeded(boolean hasInCloudData) {
            mHasInCloudData = hasInCloudData;
            if (mActivityAvailable) {
                mTestLoginState = null;
                final SelectServiceActivity activity = (SelectServiceActivity) getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.loginSucceeded());
                }
            } else {
                mTestLoginState = Boolean.TRUE;
            }
        }

        @Override
        public synchronized void loginFailed(final Exception e) {
            if (mActivityAvailable) {
                mTestLoginState = null;
                final SelectServiceActivity activity = (SelectServiceActivity) getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.loginFailed(e));
                }
            } else {
                mTestLoginState = Boolean.FALSE;
            }
        }

        boolean hasDataInCloud() {
            return mHasInCloudData;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service binder for sending MSG_CLEAR_DB_AND_FILES from onDestroy.
            mMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMessenger = null;
        }
    }
}
