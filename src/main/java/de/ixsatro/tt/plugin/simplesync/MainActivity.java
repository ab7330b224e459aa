/*
 * Settings screen for the sync plugin: the user picks a cloud service through
 * SelectServiceActivity, picks the cloud file type from a spinner and types a password twice, and
 * each choice goes into the shared preferences from getPrefs. While the screen is started it binds
 * to SimpleSyncService, and the nested dialogs send it clear-database or clear-cloud messages
 * through a Messenger once the user confirms. When a service change reports data already in the
 * cloud, onActivityResult sets a flag, and onResume turns that flag into a dialog that offers a
 * download sync.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidAccessDataException;

public final class MainActivity extends BaseActivity implements View.OnClickListener, ServiceConnection
{
	/**
	 * Set in onActivityResult and used in onResume, so the start-sync dialog opens only after the
	 * activity has resumed.
	 */
	private boolean mShowStartSyncDialog = false;
	/**
	 * True when the launching intent's action is the SYNC action. It is sent to the service as the
	 * "tt" extra and picks which SYNC_DOWN action the start-sync dialog uses.
	 */
	private boolean mIsTT;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; clearDb and clearCloud
	 * do nothing while it is null.
	 */
	private Messenger mMessenger;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.setToolbarNavigationClickListener(v -> onBackPressed());
		toggle.setDrawerIndicatorEnabled(false);
		toggle.syncState();

		final ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}

		mIsTT = "de.ixsatro.tt.plugin.simplesync.SYNC".equals(getIntent().getAction());

		final SharedPreferences prefs = getPrefs();
		setAccountDataViews(prefs);

		final EditText pwd1 = findViewById(R.id.pwd1);
		final EditText pwd2 = findViewById(R.id.pwd2);
		final TextView pwdHint = findViewById(R.id.pwd_hint);
		// One watcher serves both fields, so editing either one checks the pair again. The
		// password is saved only when both trimmed values match and are not empty: "abc" and "abc
		// " saves "abc", while "abc" and "" shows the not-equal hint.
		TextWatcher pwdTextWatcher = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				final String pwd_1 = pwd1.getText().toString().trim();
				final String pwd_2 = pwd2.getText().toString().trim();

				int textColor;
				if(pwd_1.length() == 0 && pwd_2.length() == 0) {
					textColor = Color.RED;
					pwdHint.setText(R.string.pwd_empty);
				}
				else if(pwd_1.equals(pwd_2)) {
					textColor = Color.GREEN;
					pwdHint.setText(R.string.pwd_ok);
					prefs.edit().putString("password", pwd_1).apply();
				} else {
					textColor = Color.RED;
					pwdHint.setText(R.string.pwd_not_equal);
				}
				pwdHint.setTextColor(textColor);
			}
		};
		pwd1.addTextChangedListener(pwdTextWatcher);
		pwd2.addTextChangedListener(pwdTextWatcher);

		// setText fires the watcher, so the hint and its colour match the stored value right away;
		// the second call makes the pair equal again and saves the same value.
		final String prevPwd = prefs.getString("password", "");
		pwd1.setText(prevPwd);
		pwd2.setText(prevPwd);

		Spinner fileType = findViewById(R.id.file_type);
		fileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The extra defaults to true when absent.
				final boolean android = getIntent().getBooleanExtra("de.ixsatro.tt.plugin.simplesync.MainActivity.a", true);
				final boolean ttf_encrypted_f = position == SimpleSyncService.FILE_TYPE_CRYPT;
				// hint only without the extra, password fields only with it
				findViewById(R.id.hint_ttf_encrypted).setVisibility(!android && ttf_encrypted_f? View.VISIBLE : View.GONE);
				final boolean showPwd = android && ttf_encrypted_f;
				pwd1.setVisibility(showPwd? View.VISIBLE : View.GONE);
				pwd2.setVisibility(showPwd? View.VISIBLE : View.GONE);
				pwdHint.setVisibility(showPwd? View.VISIBLE : View.GONE);
				// Each selection stores the spinner position as the file type, so positions must
				// line up with the SimpleSyncService FILE_TYPE constants that are compared above.
				prefs.edit().putInt("file_type_in_cloud", position).apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// The default is FILE_TYPE_CLEAN when nothing is saved. A stored index outside the
		// spinner's range falls back to 0.
		int prevType = prefs.getInt("file_type_in_cloud", SimpleSyncService.FILE_TYPE_CLEAN);
		if(prevType < 0 || prevType >= fileType.getCount()) prevType = 0;
		fileType.setSelection(prevType);

		findViewById(R.id.changeAccountButton).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.hint_ttf_encrypted).setOnClickListener(this);
		findViewById(R.id.clear_db).setOnClickListener(this);
		findViewById(R.id.clear_cloud).setOnClickListener(this);

		// From API 33 the notification permission must be granted at runtime. The button shows
		// only while the permission is missing and is hidden again in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			findViewById(R.id.grant_noti_permission).setVisibility(View.VISIBLE);
			findViewById(R.id.grant_noti_permission).setOnClickListener(this);
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Bound in onStart and unbound in onStop, so the connection lasts only while the screen is
		// started; mIsTT goes along as the "tt" extra.
		bindService(new Intent(this, SimpleSyncService.class).putExtra("tt", mIsTT), this, BIND_AUTO_CREATE|BIND_IMPORTANT);
		// The clear buttons are enabled here only when a sync client exists and reports isOk. An
		// InvalidAccessDataException leaves them as they are, and clear_db is also switched by the
		// service connection.
		try {
			final AbstractSync sync = AbstractSync.getSync();
			if (sync != null && sync.isOk()) {
				findViewById(R.id.clear_db).setEnabled(true);
				findViewById(R.id.clear_cloud).setEnabled(true);
			}
		} catch(InvalidAccessDataException ignore) {}
	}


	@Override
	protected void onStop() {
		unbindService(this);
		super.onStop();
	}


	@Override
	protected void onDestroy()
	{
		final SharedPreferences prefs = getPrefs();
		// The stored password is wiped when leaving unless the encrypted type is selected.
		if(prefs.getInt("file_type_in_cloud", SimpleSyncService.FILE_TYPE_CLEAN) != SimpleSyncService.FILE_TYPE_CRYPT) prefs.edit().putString("password", "").apply();
		super.onDestroy();
	}


	@SuppressWarnings("ConstantConditions")
	private void setAccountDataViews(SharedPreferences prefs)
	{
		final String[] services = getResources().getStringArray(R.array.cloud_services);
		int selectedService = prefs.getInt("selected_service", 0);
		// A stored index outside the checked range falls back to 0, and only an index above 0
		// replaces the label text.
		if(selectedService < 0 || selectedService > getNumberOfServices()) selectedService = 0;
		if(selectedService > 0) {
			((TextView) findViewById(R.id.selectedService)).setText(services[selectedService]);
		}
	}


	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		if(id == R.id.changeAccountButton)
		{
			// Request code 1 is handled in onActivityResult. With no connection, only the
			// no-network dialog appears.
			if(Network.isConnected(this)) startActivityForResult(new Intent(this, SelectServiceActivity.class).putExtra("selected_service", getPrefs().getInt("selected_service", 0)), 1);
			else showNoNetworkDialog();
		}
		else if(id == R.id.hint_ttf_encrypted) {
			// Tapping the encrypted-file hint returns RESULT_FIRST_USER to the caller and closes
			// the screen.
			setResult(RESULT_FIRST_USER);
			finish();
		}
		else if(id == R.id.clear_db) {
			new ClearDbDialog().show(getSupportFragmentManager(), "clear_db");
		}
		else if(id == R.id.clear_cloud) {
			new ClearCloudDialog().show(getSupportFragmentManager(), "clear_cloud");
		}
		else if(id == R.id.help) {
			new AlertDialog.Builder(this).setTitle(R.string.help).setMessage(R.string.help_cloud_file_types).show();
		}
		else if(id == R.id.grant_noti_permission) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// Request code 2 is the one onRequestPermissionsResult checks.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		if(requestCode == 2) {
			// An empty grantResults array, which the platform returns when the request is
			// cancelled, counts as not granted and leaves the button visible.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				findViewById(R.id.grant_noti_permission).setVisibility(View.GONE);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 1:
				if(resultCode == RESULT_OK && data != null)
				{
					// Reports the changed account to the caller even when the same service is
					// picked again.
					setResult(RESULT_OK, new Intent().putExtra("account_changed", true));
					final int service = data.getIntExtra("selected_service", 0);
					getPrefs().edit()
					        .putInt("selected_service", service)
					    .apply();
					setAccountDataViews(getPrefs());
					// The start-sync dialog is queued only when the chosen service differs from
					// the one SelectServiceActivity started with. In that case the flag takes the
					// reported has_data_in_cloud value; picking the same service leaves it
					// unchanged.
					final int refService = data.getIntExtra("initial_service", 0);
					if(refService != service) {
						mShowStartSyncDialog = data.getBooleanExtra("has_data_in_cloud", false);
					}
				}
				break;
			
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mShowStartSyncDialog) {
			// Cleared before the dialog is shown, so a later resume does not open it again.
			mShowStartSyncDialog = false;
			final Bundle extras = new Bundle(1);
			// mIsTT chooses between the tt and ttf SYNC_DOWN actions, and StartSyncDialog reads
			// the chosen one from its arguments.
			extras.putString("action", mIsTT? "de.ixsatro.tt.plugin.simplesync.SYNC_DOWN" : "de.ixsatro.ttf.plugin.simplesync.SYNC_DOWN");
			final StartSyncDialog dialog = new StartSyncDialog();
			dialog.setArguments(extras);
			dialog.show(getSupportFragmentManager(), "start_sync");
		}
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mMessenger = new Messenger(service);
		// Clearing the database needs the service messenger, so that button follows the connection
		// state; clear_cloud is enabled only in onStart.
		setClearDbAllowed(true);
	}


	@Override
	public void onServiceDisconnected(ComponentName name) {
		setClearDbAllowed(false);
		mMessenger = null;
	}

	private void setClearDbAllowed(boolean clearDbAllowed) {
		findViewById(R.id.clear_db).setEnabled(clearDbAllowed);
	}


	/**
	 * The message carries no reply target, and a RemoteException, for example from a dead service,
	 * is dropped silently.
	 */
	void clearDb() {
		if(mMessenger != null) {
			try {
				mMessenger.send(Message.obtain(null, SimpleSyncService.MSG_CLEAR_DB_AND_FILES));
			} catch(RemoteException ignore) {}
		}
	}


	/**
	 * Works like clearDb but sends the clear-cloud message.
	 */
	void clearCloud() {
		if(mMessenger != null) {
			try {
				mMessenger.send(Message.obtain(null, SimpleSyncService.MSG_CLEAR_CLOUD));
			} catch(RemoteException ignore) {}
		}
	}


	/**
	 * Asks before starting a sync. OK launches an activity for the action stored in its arguments
	 * by onResume; cancel does nothing.
	 */
	public static final class StartSyncDialog extends DialogFragment implements DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.perform_synchronization)
					.setMessage(R.string.msg_synchronize_now)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, this)
					.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// The implicit Intent carries only the action string that onResume placed in the
				// arguments.
				startActivity(new Intent(getArguments().getString("action")));
			}
		}
	}


	/**
	 * Asks before clearing local data. On OK it calls clearDb on the hosting MainActivity, and
	 * does nothing when detached, because getActivity is then null and fails the instanceof check.
	 */
	public static final class ClearDbDialog extends DialogFragment implements DialogInterface.OnClickListener {
		@SuppressWarnings("ConstantConditions")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.clear_db)
					.setMessage(R.string.clear_db_msg)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, this)
					.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final FragmentActivity activity = getActivity();
			if(activity instanceof MainActivity) {
				((MainActivity) activity).clearDb();
			}
		}
	}


	/**
	 * Asks before clearing the cloud; it forwards to clearCloud under the same hosting check as
	 * ClearDbDialog.
	 */
	public static final class ClearCloudDialog extends DialogFragment implements DialogInterface.OnClickListener {
		@SuppressWarnings("ConstantConditions")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.clear_cloud)
					.setMessage(R.string.clear_cloud_msg)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, this)
					.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final FragmentActivity activity = getActivity();
			if(activity instanceof MainActivity) {
				((MainActivity) activity).clearCloud();
			}
		}
	}
}
