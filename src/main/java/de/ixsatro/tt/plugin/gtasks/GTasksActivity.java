/*
 * Lets the user pick a Google account for the Tasks plugin and checks that its task lists can be
 * read. A click on the change-account view opens the account picker (request 2). A chosen account
 * is set on the OAuth2 credential, saved as accountName and accountType in the private "gtasks"
 * preferences, and tested by TestTask. TestTask lists task lists through the Tasks API off the UI
 * thread. If that call needs the user's consent, the consent screen is started as request 1 and
 * the test is repeated on success. Each resume first checks Google Play services, and request 0
 * covers that error dialog.
 */
package de.ixsatro.tt.plugin.gtasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;

import de.ixsatro.tt.plugin.simplesync.R;
import de.ixsatro.tt.plugin.simplesync.SiSyActivity;

import java.util.Collections;

public final class GTasksActivity
	extends SiSyActivity implements View.OnClickListener
{
	/**
	 * Limited to the Tasks scope in onCreate; its selected account comes from the picker result or
	 * from saved preferences before each test.
	 */
	GoogleAccountCredential credential;
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new AndroidJsonFactory();
	/**
	 * Rebuilt on every test run from the transport, JSON factory and credential.
	 */
	Tasks service;
	/**
	 * Default colors of the status text, kept so that a success after a red failure message
	 * restores them.
	 */
	ColorStateList mTextColors;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		
		// Window features must be requested before the content view is set, so this comes first;
		// it enables the progress indicator that TestTask shows.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gtasks);
		// Set up the toolbar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Set up the DrawerLayout
		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.setToolbarNavigationClickListener(v -> onBackPressed()); // Hook to make the top-left arrow act as "up"
		toggle.setDrawerIndicatorEnabled(false); // Hide the drawer indicator.
		toggle.syncState();
		// Show the arrow icon for back navigation
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.change_account).setOnClickListener(this);
		mTextColors = ((TextView)findViewById(R.id.status)).getTextColors();
		credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(TasksScopes.TASKS));
	}
	
	void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode)
	{
		runOnUiThread(() ->
		{
			GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
			// Request code 0 routes the dialog's outcome to the first case of onActivityResult.
			Dialog dialog = instance.getErrorDialog(GTasksActivity.this,
													connectionStatusCode,
													0);
			dialog.show();
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		checkGooglePlayServicesAvailable();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case 0: // requestCode == REQUEST_GOOGLE_PLAY_SERVICES:
			// If Play services were not fixed, they are checked again, which can show the dialog
			// once more.
			if (resultCode != Activity.RESULT_OK)
				checkGooglePlayServicesAvailable();
			break;
		case 1: // REQUEST_AUTHORIZATION:
			// Granted consent repeats the test; refused or cancelled consent sends the user back
			// to the picker.
			if (resultCode == Activity.RESULT_OK)
				startTest();
			else
				chooseAccount();
			break;
		case 2: // REQUEST_ACCOUNT_PICKER:
			// Cancelling the picker or getting no extras clears the stored account, which makes
			// GTasksProvider's /enabled report 0. A result without an account name changes
			// nothing.
			if ((resultCode == Activity.RESULT_OK)
				&& (data != null)
				&& (data.getExtras() != null))
			{
				String accName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				String accType = data.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);
				if (accName != null)
				{
					credential.setSelectedAccount(new Account(accName, accType));
					// The saved name is what GTasksProvider's /enabled query checks and what
					// TestTask restores the account from.
					getSharedPreferences("gtasks", MODE_PRIVATE)
						.edit()
						.putString("accountName", accName)
						.putString("accountType", accType)
						.apply();
					startTest();

				}
			}
			else
				getSharedPreferences("gtasks", MODE_PRIVATE)
					.edit()
					.remove("accountName")
					.remove("accountType")
					.apply();
		break;
		}
	}
	
	private void checkGooglePlayServicesAvailable()
	{
		final GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
		final int connectionStatusCode = gaa.isGooglePlayServicesAvailable(this);
		// Only errors the user can resolve get a dialog; the button is re-enabled either way.
		if (gaa.isUserResolvableError(connectionStatusCode))
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
		findViewById(R.id.change_account).setEnabled(true);
	}
	
	private void chooseAccount()
	{
		// Request code 2 routes the picked account to onActivityResult.
		startActivityForResult(credential.newChooseAccountIntent(), 2);
	}

	@Override
	public void onClick(final View v)
	{
		chooseAccount();
	}
	
	void startTest()
	{
		// Stays disabled until onPostExecute, so a second test cannot start while one runs.
		findViewById(R.id.change_account).setEnabled(false);
		// The single null argument is ignored by doInBackground.
		new TestTask().execute((Object)null);
	}

	private final class TestTask extends AsyncTask<Object, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			setProgressBarIndeterminateVisibility(true);
		}
		/*
		 * Checks whether the task lists of the selected account can be read.
		 */
		@Override
		protected Boolean doInBackground(final Object... parameters)
		{
			try
			{
				SharedPreferences prefs =
					getSharedPreferences("gtasks", MODE_PRIVATE);
				// A saved account replaces the credential's account; without one, any account
				// already set is used. A missing type defaults to "com.google".
				String name = prefs.getString("accountName", null);
				if (name != null)
					credential.setSelectedAccount(new Account(name, prefs.getString("accountType", "com.google")));
				service = new Tasks.Builder(httpTransport, jsonFactory, credential).build();
				
				// Listing the task lists is the actual check; it throws if the account cannot
				// reach the API.
				GTasksActivity.this.service.tasklists().list().execute();
				return Boolean.TRUE;
			}
			catch (final UserRecoverableAuthIOException e)
			{
				e.printStackTrace();
				try
				{
					// Starts the consent screen as request 1; returning null below leaves the
					// status text as it is.
					startActivityForResult(e.getIntent(), 1);
				}
				catch (NullPointerException ex)
				{
				}
			}
			catch (final Exception e)
			{
				// Any other error is shown as a failure.
				return Boolean.FALSE;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Boolean ok)
		{
			// null means consent was requested, so the status stays unchanged until the test
			// reruns.
			if (ok != null)
			{
				final TextView tv = findViewById(R.id.status); 
				if (Boolean.TRUE.equals(ok))
				{
					tv.setText(R.string.gtasks_test_contact_success);
					tv.setTextColor(mTextColors);
				}
				else
				{
					tv.setText(R.string.gtasks_test_contact_failed);
					tv.setTextColor(Color.RED);
				}
			}
			// Runs for every outcome, so the indicator is hidden and the button is usable again.
			setProgressBarIndeterminateVisibility(false);
			findViewById(R.id.change_account).setEnabled(true);
		}
	}
}
