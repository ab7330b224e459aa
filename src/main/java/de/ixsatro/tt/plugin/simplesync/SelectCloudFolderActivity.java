/*
 * Lets the user pick cloud folders from the current sync client's folder tree. It picks one upload
 * folder in single-choice mode, or a set of download folders in multiple-choice mode, chosen by an
 * intent extra that defaults to single choice. onCreate shows the cached root Dir or calls
 * loadAdapter, which fetches the folders on a background task and passes the root to initAdapter.
 * initAdapter flattens the tree through UploadFolderAdapter and checks the rows whose ids are
 * stored; onItemClick writes the selection back to the sync client and sets the activity result.
 * Login and authorization screens return through onActivityResult, which reloads the folders.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.Dir;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidAccessDataException;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public final class SelectCloudFolderActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request codes for screens started from here; onActivityResult handles all three the same
	 * way, by reloading the folder list.
	 */
	private static final int REQUEST_LOGIN_CLOUD_USING_APP = 1;
	private static final int REQUEST_LOGIN_CLOUD_USING_BROWSER = 2;
	private static final int REQUEST_AUTHORIZATION = 3;

	private UploadFolderAdapter mAdapter;
	private boolean mIsSingleChoice;
	private ListView mList;
	protected AbstractSync mSync;

	/**
	 * A null root is ignored, so the list keeps no adapter. mList, mSync and mIsSingleChoice must
	 * already be set by onCreate.
	 */
	private void initAdapter(Dir root) {
		if (root == null)
			return;
		mAdapter = new UploadFolderAdapter(root);
		mList.setAdapter(mAdapter);
		int len = mAdapter.getCount();
		if (mIsSingleChoice) {
			String id = mSync.getCloudUploadDirId();
			int index = mAdapter.positionOfId(id);
			// indexOf gives -1 for an id that is not in the tree, so the first row, the root, is
			// checked instead. For example, a stored id of a folder that no longer exists selects
			// the root.
			if (index < 0 || index >= len) {
				index = 0;
			}
			mList.setItemChecked(index, true);
		} else {
			Set<String> idSet = mSync.getCloudDownloadDirIds();
			if (idSet != null) {
				for (String id : idSet) {
					int index = mAdapter.positionOfId(id);
					// Each unknown id also checks row 0, so in multiple mode the root can end up
					// checked next to the folders that were found.
					if (index < 0 || index >= len) {
						index = 0;
					}
					mList.setItemChecked(index, true);
				}
			} else {
				// With no stored set, only the root is checked and every other row is cleared.
				mList.setItemChecked(0, true);
				for (int i = 1; i < mList.getCount(); i++) {
					mList.setItemChecked(i, false);
				}
			}
		}
	}

	private void loadAdapter() {
		// Clears the list so old rows can't be clicked while the new tree loads.
		mList.setAdapter(null);
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected void onPreExecute() {
				findViewById(R.id.reload_folders).setEnabled(false);
			}

			@Override
			protected Object doInBackground(Object... params) {
				// A SyncException is returned rather than thrown, so it reaches onPostExecute on
				// the UI thread.
				try {
					AbstractSync sync = AbstractSync.getSync();
					sync.prepareAppFolder();
					sync.loadFolders();
					return sync.getRootDir();
				} catch (SyncException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// doInBackground returns either the root Dir or the caught exception, so the
				// result is told apart by type here. Either way the reload button allows a retry.
				findViewById(R.id.reload_folders).setEnabled(true);
				if (result instanceof Dir) {
					initAdapter((Dir) result);
				} else if (result instanceof InvalidAccessDataException) {
					// Tested before SyncException, which it extends.
					new PleaseLoginDialog().show(getSupportFragmentManager(), "please_login");
				} else if (result instanceof SyncException) {
					Throwable cause = ((SyncException) result).getCause();
					// Only a recoverable Google auth cause is handled. Other sync failures leave
					// the list empty, with the reload button enabled again.
					if (cause instanceof UserRecoverableAuthIOException) {

						final UserRecoverableAuthIOException recoverableException = (UserRecoverableAuthIOException) cause;
						// The consent screen returns under REQUEST_AUTHORIZATION, which makes
						// onActivityResult reload.
						startActivityForResult(
								recoverableException.getIntent(),
								REQUEST_AUTHORIZATION);

					}
				}
			}

		}.execute((Object) null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The empty cases fall through to REQUEST_AUTHORIZATION, so all three codes reload.
		// resultCode is not checked, so a cancelled login also reloads.
		case REQUEST_LOGIN_CLOUD_USING_APP: {
		}
		case REQUEST_LOGIN_CLOUD_USING_BROWSER: {
		}
		case REQUEST_AUTHORIZATION: {

			loadAdapter();
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Single mode stores the clicked id at once and returns a "path" extra listing folder
		// names from the root down; the activity stays open. Multiple mode rebuilds the whole
		// checked set on every click.
		Intent data = new Intent();
		if (mIsSingleChoice) {
			Dir dir = (Dir) mAdapter.getItem(pos);
			String uploadDirId = dir.getId();
			mSync.setCloudUploadDirId(uploadDirId);
			data.putExtra("path", mAdapter.getPath(uploadDirId));
			setResult(RESULT_OK, data);
		} else {
			// The array can hold false entries for rows that were unchecked, which is why valueAt
			// is tested. pos is reused for each checked key.
			SparseBooleanArray checkedItems = mList.getCheckedItemPositions();
			int len = checkedItems.size();
			Set<String> downloadDirIds = new HashSet<String>(len);
			for (int i = 0; i < len; i++) {
				if (checkedItems.valueAt(i)) {
					pos = checkedItems.keyAt(i);
					Dir dir = (Dir) mAdapter.getItem(pos);
					String dirId = dir.getId();
					downloadDirIds.add(dirId);
				}
			}
			mSync.setCloudDownloadDirIds(downloadDirIds);
			setResult(RESULT_OK);
		}
	}

	/**
	 * Flattens the Dir tree into parallel lists that share one index, the list position.
	 * mPrevDirMap maps each child to its parent; the root has no entry, which ends the walk in
	 * getPath.
	 */
	private final class UploadFolderAdapter extends BaseAdapter {

		private final ArrayList<Dir> mDirList = new ArrayList<Dir>();
		private final ArrayList<String> mIdList = new ArrayList<String>();
		private final ArrayList<String> mNameList = new ArrayList<String>();
		private final ArrayList<Integer> mLevelList = new ArrayList<Integer>();
		private final HashMap<Dir, Dir> mPrevDirMap = new HashMap<Dir, Dir>();

		/**
		 * Depth-first preorder with a stack. Children pop in reverse order, so siblings appear in
		 * reverse of getSubDirs. Example: root R with [A, B], A with [C]: push R; pop R, push A,
		 * B; pop B; pop A, push C; pop C gives rows R, B, A, C.
		 */
		UploadFolderAdapter(Dir dir) {
			Stack<Dir> stack = new Stack<Dir>();
			stack.push(dir);
			while (!stack.isEmpty()) {
				dir = stack.pop();
				mDirList.add(dir);
				mIdList.add(dir.getId());
				mNameList.add(dir.getName());
				mLevelList.add(dir.getLevel());
				for (Dir subDir : dir.getSubDirs()) {
					mPrevDirMap.put(subDir, dir);
					stack.push(subDir);
				}
			}
		}

		/**
		 * Linear search that returns -1 when the id is absent.
		 */
		int positionOfId(String id) {
			return mIdList.indexOf(id);
		}

		@Override
		public int getCount() {
			return mNameList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mDirList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Walks parent links up from the matching Dir, then reverses the list, so C gives [R, A,
		 * C]. The id must be present, because mDirList.get(-1) throws.
		 */
		ArrayList<String> getPath(String id) {
			ArrayList<String> path = new ArrayList<String>();
			Dir dir = mDirList.get(positionOfId(id));
			while (dir != null) {
				path.add(dir.getName());
				dir = mPrevDirMap.get(dir);
			}
			Collections.reverse(path);
			return path;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Only a new row is inflated, using the layout for the current choice mode; recycled
			// views keep theirs.
			if (convertView == null) {
				final int layout;
				if (mIsSingleChoice) {
					layout = android.R.layout.simple_list_item_single_choice;
				} else {
					layout = android.R.layout.simple_list_item_multiple_choice;
				}
				convertView = LayoutInflater.from(SelectCloudFolderActivity.this)
						.inflate(layout, parent, false);
			}
			// The indent is the level times a twentieth of the list width, with the level capped
			// at 9. For a width of 400 that is a step of 20, so level 3 gets 60 and the deepest
			// indent is 180.
			final int parentWidth = parent.getWidth();
			final int padding = parentWidth / 20;
			final int level = Math.min(mLevelList.get(pos), 9);
			convertView.setPadding(padding * level, 0, 0, 0);
			((TextView) convertView).setText(mNameList.get(pos));
			return convertView;
		}

	}

	/**
	 * Shown when access data is invalid. Cancel closes the activity. Login opens the sync setup
	 * screen through the host activity, and its result comes back under
	 * REQUEST_LOGIN_CLOUD_USING_BROWSER, which reloads. The empty public constructor lets the
	 * framework recreate the fragment.
	 */
	public static final class PleaseLoginDialog extends DialogFragment {

		public PleaseLoginDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.access_data_invalid_title)
					.setMessage(R.string.access_data_invalid_msg)
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> getActivity()
							.finish())
					.setPositiveButton(R.string.account_login,
							(dialog, which) -> getActivity().startActivityForResult(
									new Intent(SiSyApp.get().hasTT()
											? "de.ixsatro.tt.plugin.simplesync.SYNC"
											: "de.ixsatro.ttf.plugin.simplesync.SYNC"),
									REQUEST_LOGIN_CLOUD_USING_BROWSER))
					.create();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_upload_folder);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(toggle);
		toggle.setToolbarNavigationClickListener(v -> onBackPressed());
		toggle.setDrawerIndicatorEnabled(false); // show the up arrow instead of the drawer indicator
		toggle.syncState();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The default is a cancelled result, so leaving without clicking a row reports cancel.
		setResult(RESULT_CANCELED);

		// Service ids default to 0. startCloudServiceApp indexes the package names with service -
		// 1, so valid ids start at 1.
		int service = getPrefs().getInt("selected_service", 0);

		Button accessService = findViewById(R.id.access_service_app);
		accessService.setOnClickListener(this::onAccessServiceApp);
		accessService.setText(hasCloudServiceApp(service) ? R.string.access_cloud_service_app
				: R.string.install_cloud_app);

		View reloadFolders = findViewById(R.id.reload_folders);
		reloadFolders.setOnClickListener(this::onReloadFolders);

		mSync = AbstractSync.getSync();
		// With no sync client, the sync setup screen opens and this activity closes.
		if (mSync != null) {
			mList = findViewById(R.id.folder_list);
			mList.setEmptyView(findViewById(R.id.empty));
			mList.setOnItemClickListener(this);

			Intent intent = getIntent();
			mIsSingleChoice = intent.getBooleanExtra("select_folder_single_choice",
					true);

			mList.setChoiceMode(mIsSingleChoice ? ListView.CHOICE_MODE_SINGLE
					: ListView.CHOICE_MODE_MULTIPLE);

			// A root already loaded by the client is shown at once; otherwise the folders are
			// fetched.
			Dir root = mSync.getRootDir();
			if (root == null) {
				loadAdapter();
			} else {
				initAdapter(root);
			}

		} else {
			startActivity(new Intent(
					SiSyApp.get().hasTT()
							? "de.ixsatro.tt.plugin.simplesync.SYNC"
							: "de.ixsatro.ttf.plugin.simplesync.SYNC"));
			finish();
		}
	}

	private void startCloudServiceApp(int service) {
		if (isValidServiceId(service)) {
			Intent launchIntent = getPackageManager()
					.getLaunchIntentForPackage(SERVICES_PACKAGE_NAMES[service - 1]);
			startActivityForResult(launchIntent, REQUEST_LOGIN_CLOUD_USING_APP);
		}
	}

	public void onAccessServiceApp(View view) {
		// The preference is read again on each click, so a service changed since onCreate is
		// honoured.
		int service = getPrefs().getInt("selected_service", 0);
		if (hasCloudServiceApp(service)) {
			startCloudServiceApp(service);
		} else {
			installCloudServiceApp(service);
		}
	}

	public void onReloadFolders(View view) {
		loadAdapter();
	}

}
