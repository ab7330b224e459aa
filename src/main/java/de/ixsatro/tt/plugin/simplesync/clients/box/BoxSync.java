/*
 * Syncs files with Box through one lazily created instance that holds one BoxSession and caches
 * the top-level app folder "Project Schedule - SimpleSync". Most file operations first call
 * prepareAppFolder(false). That call finds the folder by search but never creates it, and when the
 * folder is absent those operations do nothing or return null. Only the public prepareAppFolder()
 * may create the folder. Files are addressed by Box id. Box errors become SyncException, except
 * that a 404 on a download folder drops that folder from the saved set.
 */
package de.ixsatro.tt.plugin.simplesync.clients.box;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxApiSearch;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIterator;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;
import com.box.androidsdk.content.requests.BoxRequestsSearch;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;
import de.ixsatro.tt.plugin.simplesync.SiSyApp;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.Dir;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidCloudFilenameException;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;
import de.ixsatro.tt.plugin.simplesync.exception.WrongFileSizeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.acra.ACRA;

public final class BoxSync extends AbstractSync {
	/**
	 * Fields requested for each listed item, so items carry the names and the modified/created
	 * timestamps that stringToTime reads.
	 */
	private static final String[] FILE_REQUEST_FIELDS = {"type", "id", "file_version", "sha1", "name", "created_at", "modified_at", "size", "trashed_at", "purged_at", "item_status"};
	private BoxSession mSession;
	/**
	 * Cached app folder. It is set by prepareAppFolder, reset by clearAppFolder, and null means
	 * the folder is not known to exist.
	 */
	private BoxItem mRootFolder;
	private static BoxSync mInstance;

	private BoxSync(final boolean isTT) {
		mIsTT = isTT;
	}

	/**
	 * Only the first call's isTT takes effect; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static BoxSync get(final boolean isTT) {
		if (mInstance == null) {
			mInstance = new BoxSync(isTT);
		}
		return mInstance;
	}

	/**
	 * The session is built once, after the client credentials are written into BoxConfig, and
	 * reused by every request.
	 */
	private BoxSession getSession() {
		if (mSession == null) {
			BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
			BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
			mSession = new BoxSession(SiSyApp.get());
		}
		return mSession;
	}

	/**
	 * Reports success with true only when a folder with the app folder name exists directly in the
	 * root folder "0"; any exception, including an authentication failure, goes to loginFailed.
	 */
	@Override
	public void login(final LoginCallback callback) {
		try {
			final BoxApiSearch search = new BoxApiSearch(getSession());
			final BoxRequestsSearch.Search request = search.getSearchRequest("Project Schedule - SimpleSync");
			final BoxIteratorItems boxItems = request.setOffset(0).setLimit(2).limitAncestorFolderIds(new String[]{"0"}).limitType("folder").send();
			callback.loginSucceeded(boxItems.size() > 0);
		} catch (Exception e) {
			callback.loginFailed(e);
		}
	}

	@Override
	public Dir loadFolders() {
		// The root Dir takes its id from mRootFolder, so prepareAppFolder must have found the
		// folder before this is called.
		mRootDir = new Dir(mRootFolder.getId(), "Project Schedule - SimpleSync", 0);
		// Without mIsTT the root Dir is returned without any subfolders.
		if (mIsTT) {
			final BoxSession session = getSession();
			final LinkedList<Dir> openDirs = new LinkedList<>();
			openDirs.add(mRootDir);
			try {
				// Breadth-first walk: each Dir taken from the queue gets its child folders as
				// subdirs one level deeper, and they are queued in turn. A BoxException discards
				// the partial tree and makes the result null.
				while (!openDirs.isEmpty()) {
					final Dir currentDir = openDirs.remove();
					BoxIteratorItems list = new BoxApiFolder(session).getItemsRequest(currentDir.getId()).send();
					if (list.size() > 0) {
						for (final BoxItem item : list) {
							final String type = item.getType();
							// Files and other non-folder items are ignored, so the tree holds
							// folders only.
							if (!"folder".equals(type)) {
								continue;
							}
							final String id = item.getId();
							final String name = item.getName();
							final Dir created = new Dir(id, name, currentDir.getLevel() + 1);
							currentDir.addSubDir(created);
							openDirs.add(created);
						}
					}
				}
			} catch (BoxException e) {
				mRootDir = null;
			}
		}
		return mRootDir;
	}

	@Override
	public void prepareAppFolder() {
		prepareAppFolder(true);
	}

	private void prepareAppFolder(final boolean allowCreate) {
		try {
			// Once found, the folder is cached and no further search is sent until clearAppFolder
			// resets it.
			if (mRootFolder != null) {
				return;
			}
			final BoxSession session = getSession();
			boolean deleteOldFile;
			// The search repeats only after a non-folder item with the app folder name was
			// deleted, so the next pass can find the real folder or none.
			do {
				deleteOldFile = false;
				final BoxApiSearch search = new BoxApiSearch(getSession());
				final BoxRequestsSearch.Search request = search.getSearchRequest("Project Schedule - SimpleSync");
				BoxIteratorItems boxItems = request.setOffset(0).setLimit(1).limitAncestorFolderIds(new String[]{"0"}).limitType("folder").send();
				// With no match, the folder is created in root "0" only when allowCreate is set;
				// otherwise mRootFolder stays null.
				if (boxItems.size() == 0) {
					if (allowCreate) {
						mRootFolder = new BoxApiFolder(session).getCreateRequest("0", "Project Schedule - SimpleSync").send();
					}
				} else {
					final BoxItem rootFolder = boxItems.get(0);
					if (rootFolder != null) {
						final String rootFolderType = rootFolder.getType();
						if ("folder".equals(rootFolderType)) {
							mRootFolder = rootFolder;
						} else {
							// a file with this name already exists => delete and repeat
							new BoxApiFile(session).getDeleteRequest(rootFolder.getId()).send();
							deleteOldFile = true;
						}
					}
				}
			} while (deleteOldFile);
		} catch (BoxException e) {
			// Box failures leave as the unchecked SyncException.
			throw new SyncException(e);
		}
	}

	@Override
	public void clearAppFolder() {
		// Passing false means clearing never creates the folder just to delete it.
		prepareAppFolder(false);
		try {
			BoxItem rootFolder = mRootFolder;
			if (rootFolder != null) {
				// The cache is dropped before the recursive delete, so a later prepareAppFolder
				// searches again even if the delete throws.
				mRootFolder = null;
				new BoxApiFolder(getSession()).getDeleteRequest(rootFolder.getId()).setRecursive(true).send();
			}
		} catch (BoxException e) {
			throw new SyncException(e);
		}
	}

	/**
	 * Returns epoch milliseconds of the modification time, falling back to the creation time when
	 * the item has no modified date.
	 */
	private long stringToTime(final BoxItem item) {
		Date date = item.getModifiedAt();
		if (date == null) {
			date = item.getCreatedAt();
		}
		return date.getTime();
	}

	@Override
	public CloudEntry checkCloudFile(final CloudEntry file) {
		// Re-reads the file by its stored id so the returned entry has the current name and time;
		// returns null when the app folder is absent.
		prepareAppFolder(false);
		try {
			if (mRootFolder != null) {
				final BoxFile boxFile = new BoxApiFile(getSession()).getInfoRequest(file.mId).send();
				return new BoxCloudEntry(boxFile.getId(), boxFile.getName(), stringToTime(boxFile), boxFile.getName());
			}
		} catch (BoxException e) {
			throw new SyncException(e);
		}
		return null;
	}

	@Override
	public CloudEntry uploadFile(final File file, final String remoteFilename, final UploadSyncCallback callback) {
		// A new upload is an update with no old entry, which takes the branch that creates a new
		// file.
		return updateFile(null, file, remoteFilename, callback);
	}

	@Override
	public CloudEntry updateFile(final CloudEntry oldEntry, final File file, final String remoteFilename, final UploadSyncCallback callback) {
		prepareAppFolder(false);
		try {
			if (mRootFolder != null) {
				// Forwards byte progress to the callback, which may be null.
				final ProgressListener listener = (numBytes, totalBytes) -> {
					if (callback != null) {
						callback.bytesUploaded(numBytes, totalBytes);
					}
				};
				final BoxSession session = getSession();
				final BoxApiFile api = new BoxApiFile(session);
				final BoxFile boxFile;
				// Without an old entry the file is created in the configured upload folder, or in
				// the app folder by default. With one, a new version is uploaded under the old
				// entry's id.
				if (oldEntry == null) {
					String folderId = getCloudUploadDirId();
					if (folderId == null) {
						folderId = mRootFolder.getId();
					}
					final BoxRequestsFile.UploadFile request = api.getUploadRequest(file, folderId);
					boxFile = request.setFileName(remoteFilename).setProgressListener(listener).send();
				} else {
					final BoxRequestsFile.UploadNewVersion request = api.getUploadNewVersionRequest(file, oldEntry.mId);
					boxFile = request.setProgressListener(listener).send();
				}
				final Long remoteSize = boxFile.getSize();
				// The check runs only when Box reports a size. For example, a local length of 1024
				// against a remote 1000 throws WrongFileSizeException.
				if (remoteSize != null && remoteSize != file.length()) {
					throw new WrongFileSizeException(remoteSize, file.length());
				}
				final BoxCloudEntry cloudEntry = new BoxCloudEntry(boxFile.getId(), boxFile.getName(), stringToTime(boxFile), boxFile.getParent().getId());
				// The entry is re-fetched by id so the result reflects the file info returned by a
				// fresh request.
				return checkCloudFile(cloudEntry);
			}
		} catch (BoxException e) {
			throw new SyncException(e);
		}
		return null;
	}

	@Override
	public ArrayList<CloudEntry> downloadCloudEntries() {
		prepareAppFolder(false);
		final ArrayList<CloudEntry> resultList = new ArrayList<>();
		try {
			if (mRootFolder != null) {
				// A null saved set means only the app folder is listed.
				Set<String> folders = getCloudDownloadDirIds();
				boolean foldersNeedUpdate = false;
				if (folders == null) {
					folders = new HashSet<>(1);
					folders.add(mRootFolder.getId());
				}
				final Iterator<String> folderIt = folders.iterator();
				while (folderIt.hasNext()) {
					final String folderId = folderIt.next();
					try {
						final BoxIterator<BoxItem> itemIterator = new BoxApiFolder(getSession()).getItemsRequest(folderId).setFields(FILE_REQUEST_FIELDS).send();
						for (final BoxItem item : itemIterator) {
							final String itemType = item.getType();
							// Only files are collected; subfolders are not descended into.
							if ("file".equals(itemType)) {
								try {
									final BoxCloudEntry entry = new BoxCloudEntry(item.getId(), item.getName(), stringToTime(item), item.getName());
									resultList.add(entry);
								} catch (InvalidCloudFilenameException e) {
									// An entry whose name is rejected is reported silently and
									// skipped, so the rest of the listing continues.
									ACRA.getErrorReporter().handleSilentException(e);
								}
							}
						}
					} catch (BoxException e) {
						// folder no longer exists => drop it from the download folders
						if (e.getResponseCode() == 404) {
							foldersNeedUpdate = true;
							// Removing through the iterator keeps the loop valid; other error
							// codes are rethrown and wrapped by the outer catch.
							folderIt.remove();
						} else {
							throw e;
						}
					}
				}
				// The saved folder set is written back only when a folder was dropped.
				if (foldersNeedUpdate) {
					setCloudDownloadDirIds(folders);
				}
			}
		} catch (BoxException e) {
			throw new SyncException(e);
		}
		return resultList;
	}

	@Override
	public void downloadFile(final CloudEntry cloudEntry, final File target) {
		prepareAppFolder(false);
		try {
			if (mRootFolder != null) {
				// The stream is closed even if the download throws; the progress listener ignores
				// updates.
				try (final FileOutputStream stream = new FileOutputStream(target)) {
					new BoxApiFile(getSession()).getDownloadRequest(stream, cloudEntry.getEntryId()).setProgressListener((numBytes, totalBytes) -> {}).send();
				}
			}
		} catch (BoxException e) {
			throw new SyncException(e);
		} catch (IOException e) {
			throw new SyncException(e);
		}
	}

	@Override
	public void deleteCloudFile(final CloudEntry file) {
		prepareAppFolder(false);
		try {
			if (mRootFolder != null) {
				new BoxApiFile(getSession()).getDeleteRequest(file.mId).send();
			}
		} catch (BoxException e) {
			throw new SyncException(e);
		}
	}

	@Override
	public void removeAccessData() {

	}

	@Override
	public boolean isOk() {
		// Treated as ready when Box has stored authentication info for the application context.
		return BoxAuthentication.getInstance().getStoredAuthInfo(SiSyApp.get()) != null;
	}
}
