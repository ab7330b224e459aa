/*
 * Syncs local files with a Google Drive folder through one shared instance. prepareAppFolder finds
 * or creates the app folder named CLOUD_DIR_NAME and stores its id in mCloudDirId. That id is the
 * default parent for listing, uploading and downloading, so prepareAppFolder, or login which calls
 * it, must run before those methods. Every Drive call goes through getDrive, which builds one
 * static client from the account saved in the preferences and keeps it until removeAccessData.
 * Most failures reach callers wrapped in SyncException.
 */
package de.ixsatro.tt.plugin.simplesync.clients.googledrive;

import android.accounts.Account;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;
import de.ixsatro.tt.plugin.simplesync.SiSyApp;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.Dir;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidAccessDataException;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidCloudFilenameException;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;
import de.ixsatro.tt.plugin.simplesync.exception.WrongFileSizeException;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.acra.ACRA;

public final class GoogleDriveSync extends AbstractSync {
	static final String PREF_GDRIVE_SELECTED_ACCOUNT_NAME = "google_drive_user_account";
	static final String PREF_GDRIVE_SELECTED_ACCOUNT_TYPE = "google_drive_user_account_type";
	private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
	private static final String CLOUD_DIR_NAME = "Project Schedule - SimpleSync";
	/**
	 * The login activity writes the same account name under this key, and removeAccessData removes
	 * it.
	 */
	static final String ACCOUNT_GOOGLE_ACCOUNT =  "google_drive_account";
	private static GoogleDriveSync mInstance = null;
	/**
	 * Stays null until prepareAppFolder finds or creates the folder; clearAppFolder resets it.
	 */
	private String mCloudDirId;
	/**
	 * Built once from the stored account and reused until removeAccessData drops it.
	 */
	private static Drive sDrive;

	private GoogleDriveSync(boolean withProjectSchedule) {
		mIsTT = withProjectSchedule;
	}

	/**
	 * The flag passed on the first call sets mIsTT for the life of the instance; later flags are
	 * ignored.
	 */
	public static GoogleDriveSync get(boolean withProjectSchedule) {
		if (mInstance == null) {
			mInstance = new GoogleDriveSync(withProjectSchedule);
		}
		return mInstance;
	}

	/**
	 * Reports true when the app folder already holds at least one non-folder child and false when
	 * it holds none; only ids are fetched. Any exception, including one from prepareAppFolder,
	 * goes to loginFailed instead of being thrown.
	 */
	@Override public void login(LoginCallback listener) {
		try {

			prepareAppFolder();
			final String query = '\'' + mCloudDirId + "' in parents and mimeType != '" + MIME_TYPE_FOLDER + '\'';
			listener.loginSucceeded(!getDrive().files().list().setQ(query).setFields("files/id").execute().getFiles().isEmpty());
		} catch (Exception e) {
			listener.loginFailed(e);
		}
	}

	/**
	 * Without mIsTT, returns a root with no subdirectories. Otherwise it walks the tree
	 * breadth-first from the app folder: each queued Dir gets its non-trashed child folders one
	 * level deeper (root 0, children 1, grandchildren 2). Any failure discards the whole tree, so
	 * both the result and mRootDir become null.
	 */
	@Override public Dir loadFolders() {
		mRootDir = new Dir(mCloudDirId, CLOUD_DIR_NAME, 0);
		if(mIsTT) {
			final LinkedList<Dir> dirLinkedList = new LinkedList<>();
			dirLinkedList.add(mRootDir);
			Exception drivePossibleException = null;
			try {
				while (!dirLinkedList.isEmpty()) {
					Dir dir = dirLinkedList.remove();
					final String query =
							'\'' + dir.getId() + "' in parents and mimeType = '" + MIME_TYPE_FOLDER + '\'';
					// Reads a single result page per folder; no page token is passed.
					for (File file : getDrive().files().list().setQ(query).setFields("files(id,name,trashed)").execute().getFiles()) {
						if (!file.getTrashed()) {
							Dir newdir = new Dir(file.getId(), file.getName(), dir.getLevel() + 1);
							dir.addSubDir(newdir);
							dirLinkedList.add(newdir);
						}
					}
				}
			} catch (Exception e) {
				drivePossibleException = e;
			}
			if (drivePossibleException != null) {
				mRootDir = null;
			}
		}
		return mRootDir;
	}

	/**
	 * Builds the client lazily from the stored account name; the account type defaults to
	 * "com.google". When no name is stored the credential has no selected account, and
	 * InvalidAccessDataException is thrown.
	 */
	private Drive getDrive() {
		if (sDrive == null) {
			try {
				final String	accountName = getPrefs().getString(PREF_GDRIVE_SELECTED_ACCOUNT_NAME, null);
				final String	accountType = getPrefs().getString(PREF_GDRIVE_SELECTED_ACCOUNT_TYPE, "com.google");
				final GoogleAccountCredential credential =
						GoogleAccountCredential.usingOAuth2(SiSyApp.get(), Collections.singletonList(DriveScopes.DRIVE_FILE));
				if (accountName != null) {
					credential.setSelectedAccount(new Account(accountName, accountType));
				}
				if (credential.getSelectedAccount() == null) {
					throw new InvalidAccessDataException();
				}
				sDrive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(),credential).setApplicationName("Project Schedule - CloudSync").build();
			} catch (Exception e) {
				// EOF and socket timeouts become GetDriveFailedException; every other exception is
				// rethrown unchanged.
				if ((e instanceof EOFException) || (e instanceof SocketTimeoutException)) {
					throw new GetDriveFailedException(e);
				}
				throw e;
			}
		}
		return sDrive;
	}

	/**
	 * Delegates to updateFile with no old entry, so a new file is created; the listener is not
	 * passed on.
	 */
	@Override public CloudEntry uploadFile(java.io.File file, String name, UploadSyncCallback listener) {
		return updateFile(null, file, name, null);
	}

	/**
	 * Returns null when no non-folder child of the entry's folder (its path; the app folder when
	 * it has none) has the entry's id.
	 */
	@Override public CloudEntry checkCloudFile(CloudEntry entry) {
		try {
			final String parent = entry.mPath == null ? mCloudDirId : entry.mPath;
			final String query = '\'' + parent + "' in parents and mimeType != '" + MIME_TYPE_FOLDER + '\'';
			// Lists the folder's children in one request and matches the id locally. The returned
			// entry records the searched folder as its path, and any failure is wrapped in
			// SyncException.
			final List<File> files = getDrive().files().list().setQ(query).setFields("files(id,name,modifiedTime)").execute().getFiles();
			if (!files.isEmpty()) {
				for (File file : files) {
					if (file.getId().equals(entry.mId)) {

						return new GDCloudEntry(file.getId(), file.getName(), file.getModifiedTime().getValue(), parent);
					}
				}
			}
		} catch (Exception e) {
			throw new SyncException(e);
		}
		return null;
	}


	/**
	 * Picks the parent to record after an update. It takes the first listed parent that is either
	 * the app folder or the previous parent; when neither is listed it takes the first parent, and
	 * with no list it keeps the previous parent. Example: parents [P, C], where P is the previous
	 * parent and C the app folder, gives P.
	 */
	private String getUpdatedParentRefId(List<String> parents, String currentParent) {
		String updatedParent = null;
		if (parents != null) {
			final Iterator<String> iterator = parents.iterator();
			while (iterator.hasNext()) {
				final String id = iterator.next();
				if (id == null) {
					continue;
				}
				if (id.equals(mCloudDirId)) {
					updatedParent = mCloudDirId;
					break;
				}
				if (id.equals(currentParent)) {
					updatedParent = currentParent;
					break;
				}
			}
			if (updatedParent == null) {
				updatedParent = parents.get(0);
			}
		} else {
			updatedParent = currentParent;
		}
		return updatedParent;
	}
	/**
	 * Without an old entry, creates the file in the folder from getCloudUploadDirId, or the app
	 * folder when that is null. Otherwise it replaces the name and content of the file with the
	 * old entry's id. The returned entry's path is the chosen parent, and the listener is unused.
	 */
	@Override public CloudEntry updateFile(CloudEntry oldEntry, java.io.File file, String name, UploadSyncCallback listener) {
		try {
			final FileContent mediaContent = new FileContent("application/octet-stream", file);
			File meta = new File();
			meta.setName(name);
			meta.setMimeType("application/octet-stream");
			final File newFile;
			final Drive drive = getDrive();
			final String newParent;
			if (oldEntry == null) {
				Log.d("GDS.uf", "IN");
				final String uploadDirId = getCloudUploadDirId();
				newParent = uploadDirId == null ? mCloudDirId : uploadDirId;
				meta.setParents(Collections.singletonList(newParent));
				newFile =
						drive.files().create(meta, mediaContent).setFields("id,name,modifiedTime,parents,size").execute();
			} else {
				Log.d("GDS.uf", "UP");
				newFile =
						drive.files().update(oldEntry.mId, meta, mediaContent).setFields("id,name,modifiedTime,parents,size").execute();
				final String oldParentId = oldEntry.mPath == null ? mCloudDirId : oldEntry.mPath;
				newParent = getUpdatedParentRefId(newFile.getParents(), oldParentId);
			}
			// When Drive reports no size, the length check is skipped.
			if (newFile.getSize() != null) {
				if (newFile.getSize() != file.length()) {
					throw new WrongFileSizeException(newFile.getSize(), file.length());
				}
			}
			return new GDCloudEntry(newFile.getId(), newFile.getName(), newFile.getModifiedTime().getValue(), newParent);
		} catch (WrongFileSizeException e) {
			throw e;
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	@Override public void prepareAppFolder() {
		prepareAppFolder(true);
	}

	/**
	 * Clears mCloudDirId first, so a lookup that finds nothing leaves it null. It then pages
	 * through the folders Drive lists and stops at the first one named CLOUD_DIR_NAME. With
	 * createNew, it creates that folder with no parent set when none is found.
	 */
	private void prepareAppFolder(boolean createNew) {
		try {
			mCloudDirId = null;
			final Drive drive = getDrive();
			String pageToken = null;
			do {
				final FileList fileList = drive.files().list().setQ("mimeType = '" + MIME_TYPE_FOLDER + '\'')
						.setFields("nextPageToken,files(id,name)").setPageToken(pageToken).execute();
				final List<File> files = fileList.getFiles();
				for (File file : files) {
					if (CLOUD_DIR_NAME.equals(file.getName())) {
						mCloudDirId = file.getId();
						break;
					}
				}
				pageToken = fileList.getNextPageToken();
			} while (mCloudDirId == null && pageToken != null);
			if ((mCloudDirId == null) && createNew) {
				File body = new File();
				body.setMimeType(MIME_TYPE_FOLDER);
				body.setName(CLOUD_DIR_NAME);
				mCloudDirId = drive.files().create(body).execute().getId();
			}
		} catch (InvalidAccessDataException e) {
			throw e;
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	/**
	 * Looks the folder up without creating it when its id is unknown, so the call does nothing if
	 * no such folder exists.
	 */
	@Override public void clearAppFolder() {
		try {
			if (mCloudDirId == null) {
				prepareAppFolder(false);
			}
			if (mCloudDirId != null) {
				String dirId = mCloudDirId;
				// The id is cleared before the delete call, so it is gone even if the deletion
				// fails.
				mCloudDirId = null;
				getDrive().files().delete(dirId).execute();
			}
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	/**
	 * Lists files from the configured download folders, or from the app folder alone when none are
	 * configured. Each entry's path is the id of its folder.
	 */
	@Override public ArrayList<CloudEntry> downloadCloudEntries() {
		try {
			final ArrayList<CloudEntry> files = new ArrayList<>();
			boolean setNewCloudDownloadDirIds = false;
			Set<String> cloudDownloadDirIds = getCloudDownloadDirIds();
			if ((cloudDownloadDirIds == null) || cloudDownloadDirIds.isEmpty()) {
				cloudDownloadDirIds = new HashSet<>(1);
				cloudDownloadDirIds.add(mCloudDirId);
			}
			final Iterator<String> dirIdIterator = cloudDownloadDirIds.iterator();
			while (dirIdIterator.hasNext()) {
				final String dirId = dirIdIterator.next();
				final File				dirMetaData = getDrive().files().get(dirId).setFields("id,trashed").execute();
				// A null trashed flag counts as trashed here and for the files below. Such folders
				// are dropped from the set, which is saved once after the loop.
				if ((dirMetaData != null) && Boolean.FALSE.equals(dirMetaData.getTrashed())) {
					final String query =
							'\'' + dirId + "' in parents and mimeType != '" + MIME_TYPE_FOLDER + '\'';
					final FileList fileList = getDrive().files().list()
							.setQ(query)
							.setFields("files(id,name,modifiedTime,trashed)")
							.execute();
					for (File file : fileList.getFiles()) {
						if (Boolean.FALSE.equals(file.getTrashed())) {
								try {
									files.add(
											new GDCloudEntry(file.getId(), file.getName(), file.getModifiedTime().getValue(),
													dirMetaData.getId()));
								} catch (InvalidCloudFilenameException e) {
									// An entry with an unusable file name is reported silently to
									// ACRA and skipped; the remaining entries are still returned.
									ACRA.getErrorReporter().handleSilentException(e);
								}
						}
					}
				} else {
					dirIdIterator.remove();
					setNewCloudDownloadDirIds = true;
				}
			}
			if (setNewCloudDownloadDirIds) {
				setCloudDownloadDirIds(cloudDownloadDirIds);
			}
			return files;
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	/**
	 * Fetches the metadata first, then streams the content of the returned id into the local file,
	 * overwriting it. The stream is closed even on failure.
	 */
	@Override public void downloadFile(CloudEntry cloudEntry, java.io.File file) {
		try {
			final Drive drive = getDrive();
			final File getFile = drive.files().get(cloudEntry.mId).execute();
			try (FileOutputStream out = new FileOutputStream(file)) {
				drive.files().get(getFile.getId()).executeMediaAndDownloadTo(out);
			}
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	@Override public void deleteCloudFile(CloudEntry entry) {
		try {
			// An entry without an id is skipped without a Drive call.
			if (entry.mId != null) {
				getDrive().files().delete(entry.mId).execute();
			}
		} catch (Exception e) {
			throw new SyncException(e);
		}
	}

	/**
	 * Removes the stored account name and ACCOUNT_GOOGLE_ACCOUNT and drops the cached client, so
	 * the next getDrive rebuilds it from the preferences. The account type preference is kept, and
	 * isOk returns false afterwards.
	 */
	@Override public void removeAccessData() {
		getPrefs().edit()
				.remove(PREF_GDRIVE_SELECTED_ACCOUNT_NAME)
				.remove(ACCOUNT_GOOGLE_ACCOUNT)
				.apply();
		sDrive = null;
	}

	/**
	 * Checks only that an account name is stored, not that the client or the network works.
	 */
	@Override public boolean isOk() {
		return getPrefs().contains(PREF_GDRIVE_SELECTED_ACCOUNT_NAME);
	}

	/**
	 * Unchecked, so getDrive can throw it through overridden methods that declare no exceptions.
	 */
	public static final class GetDriveFailedException extends RuntimeException {
		GetDriveFailedException(Throwable cause) {
			super(cause);
		}
	}
}
