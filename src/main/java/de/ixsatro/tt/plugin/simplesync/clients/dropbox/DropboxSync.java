/*
 * Syncs files with Dropbox API v2 through one lazily created instance. A DbxClientV2 is built from
 * the access token saved in shared preferences on first use by login or getDBApi, and
 * removeAccessData discards the token and the client. prepareAppFolder sets the app directory to
 * the account root path "" and uses a listing to check the token. Uploads, listings and the folder
 * walk build on that directory, so prepareAppFolder must run before them. Files are addressed by
 * lowercase path, and Dropbox errors become SyncException.
 */
package de.ixsatro.tt.plugin.simplesync.clients.dropbox;

import android.content.SharedPreferences;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxUploader;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.DeleteArg;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.Dir;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidAccessDataException;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidCloudFilenameException;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;
import de.ixsatro.tt.plugin.simplesync.exception.WrongFileSizeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.acra.ACRA;

public final class DropboxSync extends AbstractSync {
	private static DropboxSync mInstance;
	private DbxClientV2 mDbClient;
	/**
	 * App directory path: "" for the Dropbox root after prepareAppFolder, null before it and after
	 * clearAppFolder.
	 */
	private String mDirEntry;

	private DropboxSync(final boolean isTT) {
		mIsTT = isTT;
	}

	/**
	 * Only the first call's isTT takes effect; later calls ignore their argument.
	 */
	public static DropboxSync get(final boolean isTT) {
		if (mInstance == null) {
			mInstance = new DropboxSync(isTT);
		}
		return mInstance;
	}

	@Override
	public void login(final LoginCallback callback) {
		// The client is built once from the saved token; with no token, loginFailed receives null
		// instead of an exception.
		if (mDbClient == null) {
			final SharedPreferences prefs = getPrefs();
			final String accessToken = prefs.getString("dropbox_access_token", null);
			if (accessToken != null) {
				final DbxRequestConfig config = DbxRequestConfig.newBuilder("simplesync").withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE)).build();
				mDbClient = new DbxClientV2(config, accessToken);
			}
		}
		if (mDbClient != null) {
			try {
				// Succeeds with true only when the root holds at least one entry, so an empty
				// account reports false.
				callback.loginSucceeded(!mDbClient.files().listFolder("").getEntries().isEmpty());
			} catch (DbxException e) {
				e.printStackTrace();
				callback.loginFailed(e);
			}
		} else {
			callback.loginFailed(null);
		}
	}

	@Override
	public Dir loadFolders() {
		final DbxUserFilesRequests filesRequest = getDBApi().files();
		// The root Dir uses mDirEntry as its id, at level 0.
		mRootDir = new Dir(mDirEntry, "/", 0);
		if (mIsTT) {
			final LinkedList<Dir> openDirs = new LinkedList<>();
			openDirs.add(mRootDir);
			try {
				while (!openDirs.isEmpty()) {
					final Dir currentDir = openDirs.remove();
					ListFolderResult folder = filesRequest.listFolder(currentDir.getId());
					// Follows the listing cursor page by page until getHasMore is false, so large
					// folders are read completely.
					while (folder != null) {
						final List<Metadata> entries = folder.getEntries();
						for (final Metadata metadata : entries) {
							if (metadata instanceof FolderMetadata) {
								final FolderMetadata folderMetadata = (FolderMetadata) metadata;
								// The lowercase path is the id passed to the next listFolder call;
								// the name is the full display path, not only the last segment.
								final String id = folderMetadata.getPathLower();
								final String name = folderMetadata.getPathDisplay();
								final Dir created = new Dir(id, name, currentDir.getLevel() + 1);
								currentDir.addSubDir(created);
								openDirs.add(created);
							}
						}
						if (folder.getHasMore()) {
							folder = filesRequest.listFolderContinue(folder.getCursor());
						} else {
							folder = null;
						}
					}
				}
			} catch (DbxException e) {
				mRootDir = null;
			}
		}
		return mRootDir;
	}

	/**
	 * Same lazy construction as login, but with no saved token it throws
	 * InvalidAccessDataException.
	 */
	private DbxClientV2 getDBApi() {
		if (mDbClient == null) {
			final SharedPreferences prefs = getPrefs();
			final String accessToken = prefs.getString("dropbox_access_token", null);
			if (accessToken != null) {
				final DbxRequestConfig config = DbxRequestConfig.newBuilder("simplesync").withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE)).build();
				mDbClient = new DbxClientV2(config, accessToken);
			}
		}
		if (mDbClient != null) {
			return mDbClient;
		}
		throw new InvalidAccessDataException();
	}

	@Override
	public CloudEntry uploadFile(final File file, final String remoteFilename, final UploadSyncCallback callback) {
		return updateFile(null, file, remoteFilename, null);
	}

	@Override
	public CloudEntry checkCloudFile(final CloudEntry file) {
		final DbxUserFilesRequests files = getDBApi().files();
		try {
			// Returns null when the path names a folder or a deleted item instead of a file.
			final Metadata metadata = files.getMetadata(file.mPath);
			if (metadata instanceof FileMetadata) {
				final FileMetadata fileMetadata = (FileMetadata) metadata;
				return new DbCloudEntry(fileMetadata.getRev(), fileMetadata.getName(), fileMetadata.getServerModified().getTime(), fileMetadata.getPathLower());
			}
		} catch (DbxException e) {
			throw new SyncException(e);
		}
		return null;
	}

	@Override
	public CloudEntry updateFile(final CloudEntry oldEntry, final File file, final String remoteFilename, final UploadSyncCallback callback) {
		final DbxUserFilesRequests files = getDBApi().files();
		try {
			// Updates overwrite the existing path; new uploads use autorename, so a name clash
			// stores the file under an altered name instead of failing.
			final boolean overwrite = oldEntry != null;
			String folderId = getCloudUploadDirId();
			if (folderId == null) {
				folderId = mDirEntry;
			}
			// For example, folder "" and name "a.txt" give "/a.txt", and folder "/x" gives
			// "/x/a.txt".
			final String unescapedPath = folderId + '/' + remoteFilename;
			final UploadBuilder uploadBuilder = files.uploadBuilder(unescapedPath);
			if (overwrite) {
				uploadBuilder.withMode(WriteMode.OVERWRITE);
			} else {
				uploadBuilder.withAutorename(Boolean.TRUE);
			}
			FileMetadata fileMetadata;
			// The uploader and the input stream are both closed after the upload; I/O errors
			// become SyncException.
			try (final DbxUploader<FileMetadata, ?, ?> uploader = uploadBuilder.start(); final FileInputStream in = new FileInputStream(file)) {
				fileMetadata = uploader.uploadAndFinish(in);
			} catch (IOException e) {
				throw new SyncException(e);
			}
			if (fileMetadata == null) {
				throw new SyncException("file was not uploaded");
			}
			// A size that differs from the local file length means the upload is rejected with
			// WrongFileSizeException.
			if (fileMetadata.getSize() != file.length()) {
				throw new WrongFileSizeException(fileMetadata.getSize(), file.length());
			}
			// The entry is built from the upload response, with no second metadata request.
			return new DbCloudEntry(fileMetadata.getRev(), fileMetadata.getName(), fileMetadata.getServerModified().getTime(), fileMetadata.getPathLower());
		} catch (DbxException e) {
			throw new SyncException(e);
		}
	}

	@Override
	public void prepareAppFolder() {
		final DbxClientV2 api = getDBApi();
		// The InvalidAccessTokenException catch comes before the DbxException catch. A rejected
		// token therefore surfaces as InvalidAccessDataException, while every other Dropbox error
		// becomes SyncException.
		try {
			mDirEntry = "";
			// checks that the access token is still valid
			api.files().listFolder(mDirEntry);
		} catch (InvalidAccessTokenException e) {
			throw new InvalidAccessDataException(e);
		} catch (DbxException e) {
			throw new SyncException(e);
		}
	}

	@Override
	public void clearAppFolder() {
		final DbxClientV2 api = getDBApi();
		try {
			prepareAppFolder();
			// Deletes, in one batch, the files found in the download folders; the folders
			// themselves stay.
			final ArrayList<CloudEntry> entries = downloadCloudEntries();
			final ArrayList<DeleteArg> deletionEntries = new ArrayList<>(entries.size());
			for (final CloudEntry entry : entries) {
				deletionEntries.add(new DeleteArg(entry.mPath));
			}
			// Reset before the batch delete, so later calls need prepareAppFolder again.
			mDirEntry = null;
			api.files().deleteBatch(deletionEntries);
		} catch (DbxException e) {
			throw new SyncException(e);
		}
	}

	@Override
	public ArrayList<CloudEntry> downloadCloudEntries() {
		final DbxUserFilesRequests filesRequest = getDBApi().files();
		try {
			final ArrayList<CloudEntry> entries = new ArrayList<>();
			Set<String> folders = getCloudDownloadDirIds();
			boolean foldersNeedUpdate = false;
			if (folders == null) {
				folders = new HashSet<>(1);
				// A null saved set means only the app directory is listed.
				folders.add(mDirEntry);
			}
			final Iterator<String> folderIt = folders.iterator();
			while (folderIt.hasNext()) {
				final String folderId = folderIt.next();
				final Metadata metadata;
				// The root path "" skips the metadata lookup and is always listed.
				if (folderId.equals("")) {
					metadata = null;
				} else {
					// Dropbox answers a deleted folder with DeletedMetadata only when asked to.
					metadata = filesRequest.getMetadataBuilder(folderId).withIncludeDeleted(true).start();
				}
				// A non-root id that is not a folder is dropped only when Dropbox reports it
				// deleted; any other non-folder result is skipped but kept.
				if (!folderId.equals("") && !(metadata instanceof FolderMetadata)) {
					if (metadata instanceof DeletedMetadata) {
						foldersNeedUpdate = true;
						folderIt.remove();
					}
				} else {
					ListFolderResult resultList = filesRequest.listFolder(folderId);
					while (resultList != null) {
						final List<Metadata> entryList = resultList.getEntries();
						for (final Metadata entryMetadata : entryList) {
							if (entryMetadata instanceof FileMetadata) {
								final FileMetadata fileMetadata = (FileMetadata) entryMetadata;
								try {
									final DbCloudEntry entry = new DbCloudEntry(fileMetadata.getRev(), fileMetadata.getName(), fileMetadata.getServerModified().getTime(), fileMetadata.getPathLower());
									entries.add(entry);
								} catch (InvalidCloudFilenameException e) {
									// A file whose name is rejected is reported silently and
									// skipped.
									ACRA.getErrorReporter().handleSilentException(e);
								}
							}
						}
						// Pages through the listing with the cursor until no more entries remain.
						if (resultList.getHasMore()) {
							resultList = filesRequest.listFolderContinue(resultList.getCursor());
						} else {
							resultList = null;
						}
					}
				}
			}
			// The saved folder set is written back only when a deleted folder was dropped.
			if (foldersNeedUpdate) {
				setCloudDownloadDirIds(folders);
			}
			return entries;
		} catch (DbxException e) {
			throw new SyncException(e);
		}
	}

	@Override
	public void downloadFile(final CloudEntry cloudEntry, final File target) {
		final DbxUserFilesRequests files = getDBApi().files();
		// Downloader and file stream are both closed; Dropbox and I/O errors become SyncException.
		try (final DbxDownloader<FileMetadata> downloader = files.download(cloudEntry.mPath); final FileOutputStream stream = new FileOutputStream(target)) {
			downloader.download(stream);
		} catch (DbxException | IOException e) {
			throw new SyncException(e);
		}
	}

	@Override
	public void deleteCloudFile(final CloudEntry file) {
		final DbxUserFilesRequests files = getDBApi().files();
		try {
			files.deleteV2(file.mPath);
		} catch (DbxException e) {
			throw new SyncException(e);
		}
	}

	@Override
	public void removeAccessData() {
		final SharedPreferences prefs = getPrefs();
		// Removes the token together with the other stored Dropbox keys and drops the client, so
		// the next use needs a new token.
		prefs.edit().remove("dropbox_access_token").remove("dropbox_key").remove("dropbox_secret").remove("dropbox_account").apply();
		mDbClient = null;
	}

	@Override
	public boolean isOk() {
		final SharedPreferences prefs = getPrefs();
		// Ready only when both the access token and the account are stored.
		return prefs.contains("dropbox_access_token") && prefs.contains("dropbox_account");
	}
}
