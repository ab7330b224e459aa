/*
 * Syncs the app's files with a cloud storage backend obtained from AbstractSync.getSync(), working
 * as an IntentService for started work and as a Messenger-bound service for an activity. Started
 * intents for upload, delete and network retry run one at a time on the worker thread under the
 * static sLock, and a bound activity can take the same lock so that started work waits. Uploads
 * ask a content provider to write the file, may encrypt it with a password-derived AES key, send
 * it, and record the result in DB. Downloads load app entries, fetch and filter cloud entries,
 * then download, decrypt and hand each file to the provider. handleException maps failures to
 * result codes and notifications, and failed background work is retried by alarm.
 */
package de.ixsatro.tt.plugin.simplesync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dropbox.core.DbxException;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.googledrive.GoogleDriveSync;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidAccessDataException;
import de.ixsatro.tt.plugin.simplesync.exception.MissingUploadFileException;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;
import de.ixsatro.tt.plugin.simplesync.exception.WrongFileSizeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.acra.ACRA;

/**
 * Every action, provider URI and notification target exists once per app variant, and isTT() picks
 * the variant from the starting intent's action or the binding extra.
 */
public final class SimpleSyncService extends IntentService {
	/**
	 * download() picks one of these by isTT() and appends type, project id, name and file type
	 * string.
	 */
	private static final Uri URI_APP_AUTHORITY_DOWNLOAD = Uri.parse("content://de.ixsatro.tt.provider.simplesync.DOWN");
	/**
	 * getBaseUri picks one of these by upload action, and upload(Intent) appends type, app id and
	 * file type string.
	 */
	private static final Uri URI_APP_AUTHORITY_UPLOAD = Uri.parse("content://de.ixsatro.tt.provider.simplesync.UP");
	private static final Uri URI_APP_AUTHORITY_DOWNLOAD_TTF = Uri.parse("content://de.ixsatro.ttf.provider.simplesync.DOWN");
	private static final Uri URI_APP_AUTHORITY_UPLOAD_TTF = Uri.parse("content://de.ixsatro.ttf.provider.simplesync.UP");
	/**
	 * Indexed by file type, so FILE_TYPE_CLEAN (1) maps to "c" and FILE_TYPE_CRYPT (2) to "e". A
	 * stored preference outside 0..2 makes the lookup in upload throw, and handleException turns
	 * that into an unknown error.
	 */
	private static final String[] FILE_TYPE_STRS = {"u", "c", "e"};

	/**
	 * Stored in the "file_type_in_cloud" preference and in CloudEntry.mFileType, and read back
	 * through getFileType.
	 */
	static final int FILE_TYPE_CLEAN = 1;
	static final int FILE_TYPE_CRYPT = 2;

	// service status
	private static final int SYNC_STATUS_IDLE = 0;
	/**
	 * Values for sCurrentStatus. Each started action sets one, and the finally in onHandleIntent
	 * and onUnbind reset it to idle.
	 */
	private static final int SYNC_STATUS_UPLOAD = 1;
	private static final int SYNC_STATUS_ON_BIND = 2;
	private static final int SYNC_STATUS_DELETE = 3;
	private static final int SYNC_STATUS_BACKGROUND = 4;

	// status of a single entry in the DB
	private static final int ENTRY_STATUS_IDLE = 0;
	/**
	 * Written with DB.setEntryStatus before a transfer or delete of a project, and reset to idle
	 * by the upload and download paths once they finish.
	 */
	private static final int ENTRY_STATUS_UPLOADING = 1;
	private static final int ENTRY_STATUS_DELETING = 2;
	private static final int ENTRY_STATUS_DOWNLOADING = 3;

	// result and error codes
	private static final int RESULT_SUCCESS = 0;
	/**
	 * Returned by upload and handleException, and sent to the activity through errorCodeToBundle
	 * as "error_code".
	 */
	private static final int RESULT_ENCRYPTION_FAILED = 1;
	private static final int RESULT_NO_NETWORK = 2;
	private static final int RESULT_INVALID_ACCESS_DATA = 3;
	private static final int RESULT_CLOUD_UNAVAILABLE = 4;
	private static final int RESULT_UNKNOWN_ERROR = 5;
	private static final int RESULT_NO_FILE = 6;
	private static final int RESULT_DECRYPTION_FAILED = 7;

	/**
	 * Work requested by the bound activity (metadata, download, clearing the app folder) runs here
	 * one task at a time in submission order, apart from the IntentService worker thread.
	 */
	private final Executor mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Static, so every instance of the service shares it.
	 */
	private static final AtomicInteger sCurrentStatus = new AtomicInteger(SYNC_STATUS_IDLE);

	private void setCurrentStatus(int value) {
		sCurrentStatus.set(value);
	}

	/**
	 * mCanCancelDownload is true only while download() runs. cancelDownload copies it into
	 * mCancelDownload, so a cancel sent while no download runs has no effect.
	 */
	private final AtomicBoolean mCanCancelDownload = new AtomicBoolean(false);
	private final AtomicBoolean mCancelDownload = new AtomicBoolean(false);

	/**
	 * mStartedByTT is set per started intent and cleared in onHandleIntent's finally. mBoundToTT
	 * is set on the first bind and cleared on unbind. isTT() treats null as false.
	 */
	private Boolean mStartedByTT;
	private Boolean mBoundToTT;

	/**
	 * beforeDownload fills mAppEntries and downloadMetadata fills mCloudEntries, and
	 * downloadMetadata also reads mAppEntries. So MSG_BEFORE_DOWNLOAD, then MSG_DOWNLOAD_META,
	 * must come before a download message, or the null list ends the run as an unknown error.
	 */
	private ArrayList<CloudEntry> mAppEntries, mCloudEntries;

	/**
	 * Entries whose download file was already created in this binding. A repeated download of the
	 * same entry reuses the file through getDownloadFile. It is reset on bind and by
	 * clearDBAndFiles.
	 */
	private HashSet<CloudEntry> mDownloaded;

	/**
	 * ReentrantLock is owned per thread. Started intents take it on the worker thread, while the
	 * bind path takes it on the thread of the Handler created in onBind, and an unlock from a
	 * thread that does not hold it throws.
	 */
	private static final ReentrantLock sLock = new ReentrantLock();
	/**
	 * Used only as a monitor so that the isLocked check and the lock call on the bind paths happen
	 * together.
	 */
	private static final Object[] sLockSync = new Object[0];

	/**
	 * Android instantiates services through a public no-argument constructor, and this one names
	 * the worker thread with an empty string.
	 */
	public SimpleSyncService() {
		this("");
	}
	
	public SimpleSyncService(String name) {
		super(name);
	}

	/**
	 * Takes sLock first, so the work waits while a bound activity holds the lock, then dispatches
	 * by action. The finally resets the per-intent state, closes the DB, releases the lock and
	 * sends the CLOUDSYNC_UPDATE broadcast with the action, even when the action failed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("SiSySe.ohi", "LOCK");
		// Declared outside the try so that the broadcast in finally can carry it. It stays null if
		// the intent is null.
		String action = null;
		try {
			action = intent.getAction();
			// not under sLockSync: a bound screen that holds the lock must still reach it
			sLock.lock();
			if ("de.ixsatro.tt.plugin.simplesync.SYNC_UP".equals(action)
					|| "de.ixsatro.ttf.plugin.simplesync.SYNC_UP".equals(action)) {
				Log.d("SiSySe.ohi", "U");
				setCurrentStatus(SYNC_STATUS_UPLOAD);
				mStartedByTT = "de.ixsatro.tt.plugin.simplesync.SYNC_UP".equals(action);
				upload(intent, true);
			} else if ("de.ixsatro.tt.plugin.simplesync.DELETE".equals(action)
					|| "de.ixsatro.ttf.plugin.simplesync.DELETE".equals(action)) {
				Log.d("SiSySe.ohi", "D");
				setCurrentStatus(SYNC_STATUS_DELETE);
				mStartedByTT = "de.ixsatro.tt.plugin.simplesync.DELETE".equals(action);
				// A missing "_id" extra gives -1.
				long appId = intent.getLongExtra("_id", -1);
				deleteFromCloud(DB.getTypeFromString(intent.getStringExtra("type")), appId);
			} else if ("de.ixsatro.tt.plugin.simplesync.NETWORK".equals(action)
					|| "de.ixsatro.ttf.plugin.simplesync.NETWORK".equals(action)) {
				Log.d("SiSySe.ohi", "N");
				setCurrentStatus(SYNC_STATUS_BACKGROUND);
				mStartedByTT = "de.ixsatro.tt.plugin.simplesync.NETWORK".equals(action);
				// Both calls always run, deletes before uploads. A retry is scheduled if either
				// one reports a failure.
				boolean deleted = deletePendingCloudEntries();
				boolean uploaded = uploadPendingFiles();
				if (!deleted || !uploaded) {
					retryPendingActions(intent);
				}
			}
		} catch (GoogleDriveSync.GetDriveFailedException e) {
			googleDriveNotAccessible();
		} catch (Exception e) {
			handleException(e, true);
		} finally {
			// The nested finally makes sure the lock is released even if closing the DB throws.
			try {
				mStartedByTT = null;
				setCurrentStatus(SYNC_STATUS_IDLE);
				DB.get(this).close();
			} finally {
				Log.d("SiSySe.ohi", "UNLOCK");
				// If lock() was never reached, for example because a null intent threw on
				// getAction, unlock throws IllegalMonitorStateException, which is ignored here.
				try {
					sLock.unlock();
				} catch (IllegalMonitorStateException ignored) {

				}
				// Sends MSG_UNLOCKED to the service's own messenger. A RemoteException drops the
				// messenger so that later sends are skipped.
				if (mServiceMessenger != null) {
					try {
						mServiceMessenger.send(Message.obtain(null, MSG_UNLOCKED));
					} catch (RemoteException e) {
						mServiceMessenger = null;
					}
				}
			}
			// The permission argument limits delivery to receivers that hold
			// "de.ixsatro.tt.CLOUDSYNC".
			sendBroadcast(new Intent("de.ixsatro.tt.CLOUDSYNC_UPDATE")
				.putExtra("action", action), "de.ixsatro.tt.CLOUDSYNC");
		}
	}

	/**
	 * True if the binding or the current started intent belongs to the tt variant. Either flag
	 * being null counts as false.
	 */
	private boolean isTT() {
		return (mBoundToTT != null && mBoundToTT) || (mStartedByTT != null && mStartedByTT);
	}

	// messages exchanged with the bound activity
	static final int MSG_GET_PREV_LOCK = 1;
	static final int MSG_UNLOCK = 2;
	static final int MSG_LOCK_AFTER_ON_BIND = 3;
	static final int MSG_UNLOCKED = 4;
	static final int MSG_BEFORE_DOWNLOAD = 5;
	static final int MSG_DOWNLOAD_MANUAL = 6;
	static final int MSG_DOWNLOAD = 7;
	static final int MSG_APP_ENTRIES = 8;
	static final int MSG_CLOUD_ENTRIES = 9;
	static final int MSG_ENTRY_UP_TO_DATE = 10;
	static final int MSG_FILE_SKIPPED = 11;
	static final int MSG_START_DOWNLOAD = 12;
	static final int MSG_FILE_DOWNLOADED = 13;
	static final int MSG_FILE_APPLIED = 14;
	static final int MSG_FILE_BANNED = 15;
	static final int MSG_FILE_WIPED = 16;
	static final int MSG_DOWNLOAD_META = 17;
	static final int MSG_DOWNLOADED_META = 18;
	static final int MSG_DOWNLOAD_META_FAILED = 19;
	static final int MSG_FILE_FORBIDDEN = 20;
	static final int MSG_DOWNLOAD_FINISHED = 21;
	static final int MSG_DOWNLOAD_FAILED = 22;
	static final int MSG_CANCEL_DOWNLOAD = 23;
	static final int MSG_CLEAR_CLOUD = 24;
	static final int MSG_CLEAR_DB_AND_FILES = 25;
	static final int MSG_DOWNLOAD_FAILED_NO_NETWORK = 26;
	static final int MSG_RELEASE_FORBIDDEN = 27;
	static final int MSG_SET_FORBIDDEN = 28;

	/**
	 * mServiceMessenger is created on the first bind and reused on rebinds.
	 * mBindingActivityMessenger is the reply target registered by MSG_GET_PREV_LOCK.
	 * mForbiddenProjectId is an id set by the activity, and while it is set, non-manual downloads
	 * reorder and do not apply the matching entry.
	 */
	private Messenger mServiceMessenger;
	private Messenger mBindingActivityMessenger;
	private Long mForbiddenProjectId;

	/**
	 * The Handler is built here on the main thread, so handleActivityMessage, and every lock it
	 * takes, runs on the main thread.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("SiSySe.onBind", "Start");
		onBindOrRebind(intent);
		if (mServiceMessenger == null) {
			mServiceMessenger = new Messenger(new Handler(this::handleActivityMessage));
		}
		return mServiceMessenger.getBinder();
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("SiSySe.onRebind", "Start");
		onBindOrRebind(intent);
	}

	/**
	 * Only the first binding decides the variant, because later binds keep a non-null mBoundToTT
	 * until onUnbind. Clearing mDownloaded makes a new session download files again instead of
	 * reusing old ones.
	 */
	private void onBindOrRebind(Intent intent) {
		if (mBoundToTT == null) {
			mBoundToTT = intent.getBooleanExtra("tt", false);
		}
		mDownloaded = null;
	}

	/**
	 * Returns false for unknown codes, so the Handler falls back to its own handleMessage.
	 * beforeDownload and the lock handling run here on the main thread, and downloads and metadata
	 * go to mExecutor.
	 */
	private boolean handleActivityMessage(Message msg) {
		boolean result = true;
		Log.d("SiSySe.ham", "Start " + msg.what);
		switch (msg.what) {
			case MSG_BEFORE_DOWNLOAD: {
				beforeDownload();
				break;
			}

			case MSG_DOWNLOAD_MANUAL: {
				downloadAsync(true);
				break;
			}

			case MSG_DOWNLOAD: {
				downloadAsync(false);
				break;
			}

			case MSG_DOWNLOAD_META: {
				downloadMetadataAsync();
				break;
			}

			// A Bundle without "_id" clears the id. A non-Bundle obj leaves it unchanged.
			case MSG_SET_FORBIDDEN: {
				if (msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					if (data.containsKey("_id")) {
						mForbiddenProjectId = data.getLong("_id", -1);
					} else {
						mForbiddenProjectId = null;
					}
				}
				break;
			}

			case MSG_RELEASE_FORBIDDEN: {
				mForbiddenProjectId = null;
				break;
			}

			case MSG_CANCEL_DOWNLOAD: {
				cancelDownload();
				break;
			}

			case MSG_CLEAR_CLOUD: {
				clearCloud();
				break;
			}

			case MSG_CLEAR_DB_AND_FILES: {
				clearDBAndFiles();
				break;
			}

			// Releases a hold taken on this thread and drops the reply target, so the activity
			// gets no more messages until it registers again.
			case MSG_UNLOCK: {
				unlock();
				mForbiddenProjectId = null;
				mBindingActivityMessenger = null;
				break;
			}
			case MSG_LOCK_AFTER_ON_BIND: {
				lockAfterOnBind();
				break;
			}
			// Registers the reply target and reads the forbidden id, which is -1 if the Bundle has
			// no "_id". It takes the lock only when "lock_on_bind" is set and nobody holds it. The
			// reply tells the activity whether the lock was already held, for example by a running
			// started intent.
			case MSG_GET_PREV_LOCK: {
				mBindingActivityMessenger = msg.replyTo;
				boolean lockOnBind = false;
				if (msg.obj instanceof Bundle) {
					Bundle b = (Bundle) msg.obj;
					mForbiddenProjectId = b.getLong("_id", -1);
					lockOnBind = b.getBoolean("lock_on_bind", false);
				} else {
					mForbiddenProjectId = null;
				}
				Log.d("SiSySe.ham", "lob " + lockOnBind);
				boolean hasLock;
				synchronized (sLockSync) {
					hasLock = sLock.isLocked();
					if (lockOnBind && !hasLock) {
						sLock.lock();
						Log.d("SiSySe.ham", "LOCK");
					}
				}
				Log.d("SiSySe.ham", "lo? " + hasLock);
				Bundle reply = new Bundle(2);
				reply.putBoolean("has_previous_lock", hasLock);
				// Always false in this code.
				reply.putBoolean("is_auto_down_running", false);
				messageToActivity(MSG_GET_PREV_LOCK, reply);
				break;
			}
			default:
				result = false;
		}
		return result;
	}

	/**
	 * Locks only when the lock is free, so this thread never holds it twice and a single unlock()
	 * releases it. The status becomes ON_BIND even when another holder keeps the lock.
	 */
	public void lockAfterOnBind() {
		synchronized (sLockSync) {
			Log.d("SiSySe.laob", "is? " + sLock.isLocked());
			if (!sLock.isLocked()) {
				sLock.lock();
				Log.d("SiSySe.laob", "LOCK");
			}
		}
		setCurrentStatus(SYNC_STATUS_ON_BIND);
	}

	/**
	 * Releases one hold. On a thread without a hold it throws, and the exception is ignored, so a
	 * second call is harmless.
	 */
	public void unlock() {
		Log.d("SiSySe.unlock", "UNLOCK");
		try {
			sLock.unlock();
		} catch (IllegalMonitorStateException ignored) {
		}
	}

	/**
	 * Clears all binding state. Returning true makes the system call onRebind on the next bind
	 * instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("SiSySe.onUnbind", "s");
		mForbiddenProjectId = null;
		mBindingActivityMessenger = null;
		sCurrentStatus.set(SYNC_STATUS_IDLE);
		mBoundToTT = null;
		DB.get(this).close();
		return true;
	}

	private void messageToActivity(int what) {
		messageToActivity(what, null);
	}

	/**
	 * Does nothing without a registered activity. A String is wrapped in a Bundle under "string"
	 * because a Message obj sent across processes must be Parcelable. A RemoteException drops the
	 * messenger.
	 */
	private void messageToActivity(int what, Object obj) {
		if (mBindingActivityMessenger != null) {
			try {
				if (obj instanceof String) {
					Bundle msgBundle = new Bundle(1);
					msgBundle.putString("string", (String) obj);
					obj = msgBundle;
				}
				mBindingActivityMessenger.send(Message.obtain(null, what, obj));
			} catch (RemoteException e) {
				mBindingActivityMessenger = null;
			}
		}
	}

	/**
	 * The "retry" extra counts attempts. An intent without it starts at 0 and schedules the copy
	 * with 1, and after the copy with 5 fails nothing more is scheduled, so there are at most five
	 * retries, each 30 seconds after the failure. PendingIntent matching ignores extras, so with
	 * request code 2 and FLAG_UPDATE_CURRENT a retry of the same action replaces a still pending
	 * one.
	 */
	private void retryPendingActions(Intent intent) {
		int retry = intent.getIntExtra("retry", 0);
		if (retry < 5) {
			retry++;
			PendingIntent retryIntent = PendingIntent.getService(this, 2,
					new Intent(intent.getAction()).putExtras(intent).putExtra("retry", retry)
							.setPackage(intent.getPackage()),
					Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
							PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (am != null) {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000L, retryIntent);
			}
		}
	}

	/**
	 * Also drops the cached entry lists, so a new download session must start again with
	 * beforeDownload and metadata.
	 */
	public void clearDBAndFiles() {
		DB db = DB.get(this);
		db.clearAllTables();
		mAppEntries = null;
		mCloudEntries = null;
		mDownloaded = null;
	}

	/**
	 * Local data is cleared at once, and clearing the cloud app folder runs on mExecutor after
	 * earlier queued tasks.
	 */
	public void clearCloud() {
		clearDBAndFiles();
		final AbstractSync sync = AbstractSync.getSync();
		if (sync != null) {
			Tasks.call(mExecutor, () -> {
				sync.clearAppFolder();
				return null;
			});
		}
	}

	/**
	 * Hashes the password bytes in the platform default charset with SHA-1 and keeps the first 16
	 * of the 20 digest bytes as an AES-128 key. The same password therefore always gives the same
	 * key.
	 */
	private SecretKeySpec getKey(String pwd) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(pwd.getBytes());
		return new SecretKeySpec(digest.digest(), 0, 16, "AES");
	}

	/**
	 * Encrypts in place through "<name>.tmp". Cipher.init without an IV generates a random IV for
	 * CBC, and the IV is written to the header so that decipherFile can use it.
	 */
	private void encFile(File file, String pwd) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
		NoSuchPaddingException {
		File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
		FileInputStream in = null;
		CipherOutputStream out = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec spec = getKey(pwd);
			cipher.init(Cipher.ENCRYPT_MODE, spec);
			byte[] iv = cipher.getIV();
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(iv);
			digest.update(spec.getEncoded());
			in = new FileInputStream(file);
			FileOutputStream fileOut = new FileOutputStream(tmpFile);
			out = new CipherOutputStream(fileOut, cipher);
			byte[] buffer = new byte[4096];
			int read;
			// unencrypted header: IV length, IV and a digest of IV and key
			fileOut.write(iv.length);
			fileOut.write(iv);
			fileOut.write(digest.digest());
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			// Closing the CipherOutputStream writes the final padded block and closes fileOut.
			if (out != null) {
				out.close();
			}
		}
		// Reached only when encryption finished, so an exception above leaves the original file in
		// place.
		file.delete();
		tmpFile.renameTo(new File(file.getParentFile(), file.getName()));
	}

	/**
	 * Reads the header written by encFile and recomputes the digest from the stored IV and the key
	 * of the given password. A mismatch returns false without decrypting. The input file is
	 * deleted in both cases, and only on success does the plaintext take its name.
	 */
	private boolean decipherFile(File file, String pwd) throws IOException, InvalidAlgorithmParameterException,
		InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
		FileInputStream fin = null;
		CipherInputStream in = null;
		FileOutputStream out = null;
		boolean ok;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		try {
			fin = new FileInputStream(file);
			// The first byte gives the IV length. For an empty file read() returns -1 and the
			// array allocation throws, which download treats as a decryption failure.
			byte[] iv = new byte[fin.read()];
			fin.read(iv);
			// 20 bytes is the SHA-1 length, matching the digest in the header.
			byte[] digest = new byte[20];
			fin.read(digest);
			SecretKeySpec spec = getKey(pwd);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(iv);
			md.update(spec.getEncoded());
			byte[] newDigest = md.digest();
			// a digest mismatch means a wrong password
			ok = Arrays.equals(digest, newDigest);
			if (ok) {
				cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
				in = new CipherInputStream(fin, cipher);
				out = new FileOutputStream(tmpFile);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}
		} finally {
			// Closing the CipherInputStream also closes fin, so fin is closed directly only when
			// no wrapper was created.
			if (in != null) {
				in.close();
			} else if (fin != null) {
				fin.close();
			}
			if (out != null) {
				out.close();
			}
		}
		file.delete();
		if (ok) {
			tmpFile.renameTo(new File(file.getParentFile(), file.getName()));
		} else {
			tmpFile.delete();
		}
		return ok;
	}

	/**
	 * Encryption is used only if the preference says crypt, the caller is the tt variant and the
	 * password is not empty. For example, a stored 2 with tt false gives 1, a missing preference
	 * gives 1, and any other stored value is returned unchanged.
	 */
	static int getFileType(SharedPreferences prefs, boolean tt) {
		int fileType = prefs.getInt("file_type_in_cloud", FILE_TYPE_CLEAN);
		if (fileType == FILE_TYPE_CRYPT) {
			fileType = tt && prefs.getString("password", "").length() > 0 ? FILE_TYPE_CRYPT : FILE_TYPE_CLEAN;
		}
		return fileType;
	}

	/**
	 * Any action other than the tt upload action gets the other variant's URI, so callers pass
	 * only an action that checkValidUploadIntentAction accepted.
	 */
	private Uri getBaseUri(String action) {
		return action.equals("de.ixsatro.tt.plugin.simplesync.SYNC_UP") ? URI_APP_AUTHORITY_UPLOAD : URI_APP_AUTHORITY_UPLOAD_TTF;
	}

	/**
	 * Returns the action only if it is one of the two upload actions, otherwise null.
	 */
	private String checkValidUploadIntentAction(Intent intent) {
		String action = intent.getAction();
		if (action != null && (action.equals("de.ixsatro.tt.plugin.simplesync.SYNC_UP")
				|| action.equals("de.ixsatro.ttf.plugin.simplesync.SYNC_UP"))) {
			return action;
		}
		return null;
	}

	/**
	 * Asks the provider, through update on the upload URI, to prepare the file, then reads it from
	 * DB.getUploadFile. For app id 42, clean type, the path ends in "<type>/42/c". Without a
	 * network the file stays in place and the NETWORK action is registered for later.
	 */
	private int upload(Intent intent, boolean silent) {
		int result;
		try {
			// Missing extras give -1 and a null type string.
			long appId = intent.getLongExtra("app_id", -1);
			String typeStr = intent.getStringExtra("type");
			int type = DB.getTypeFromString(typeStr);
			Log.d("SiSySe.u", "S " + appId + " " + type);
			SharedPreferences prefs = AbstractSync.initPrefs(this);
			int fileType = getFileType(prefs, isTT());
			String fileTypeStr = FILE_TYPE_STRS[fileType];
			String intentAction = checkValidUploadIntentAction(intent);
			if (intentAction == null) {
				throw new SyncException("Wrong upload action " + intent.getAction());
			}
			Uri uri = getBaseUri(intentAction).buildUpon()
				.appendPath(typeStr).appendPath(Long.toString(appId)).appendPath(fileTypeStr).build();
			ContentResolver resolver = getContentResolver();
			Log.d("SiSySe.u", "SFBAU " + uri);
			// The update count is only logged. Whether a file was produced is decided below by its
			// existence.
			int updated = resolver.update(uri, new ContentValues(0), null, null);
			Log.d("SiSySe.u", "SFBAUC " + updated);
			DB db = DB.get(this);
			try {
				File inFile = db.getUploadFile(type, appId);
				if (inFile.exists()) {
					result = RESULT_SUCCESS;
					if (fileType == FILE_TYPE_CRYPT) {
						String pwd = prefs.getString("password", "");
						try {
							encFile(inFile, pwd);
						} catch (Exception e) {
							// On encryption failure the plain file is deleted, so it is never
							// uploaded unencrypted, and a high-priority notification names the
							// entry.
							ACRA.getErrorReporter().handleSilentException(e);
							if (inFile.exists()) {
								inFile.delete();
							}
							NotificationCompat.Builder builder = getImportantNotiBuilder();
							String qualifiedFilename = db.getEntryName(appId, type);
							builder.setContentTitle(getString(R.string.encryption_failed));
							builder.setContentText(qualifiedFilename);
							try {
								NotificationManagerCompat.from(this).notify(1, builder.build());
							} catch (SecurityException ignored) {

							}
							result = RESULT_ENCRYPTION_FAILED;
						}
					}
					if (result == RESULT_SUCCESS) {
						if (Network.isConnected(this)) {
							// A missing "modified" extra stores 0 as the entry time.
							long time = intent.getLongExtra("modified", 0);
							int serviceId = prefs.getInt("selected_service", 0);
							result = upload(db, inFile, time, appId, type, serviceId,
								silent);
						} else {
							// Passes the NETWORK action of the current variant, the action
							// onHandleIntent handles by retrying pending deletes and uploads.
							Network.waitForNetwork(this, isTT() ? "de.ixsatro.tt.plugin.simplesync.NETWORK" :
								"de.ixsatro.ttf.plugin.simplesync.NETWORK");
							result = RESULT_NO_NETWORK;
						}
					}
				} else {
					result = RESULT_NO_FILE;
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			result = handleException(e, true);
		}
		return result;
	}

	/**
	 * Marks the project as uploading, uploads a new file or updates the existing cloud file, and
	 * on success records the time, cloud entry and project file. On failure the local file is
	 * deleted unless the cloud was unavailable, so an outage keeps it for uploadPendingFiles. The
	 * callback that shows a progress notification exists only when silent is true.
	 */
	private int upload(DB db, File inFile, long time, long appId, int type, int serviceId, boolean silent) {
		int result = RESULT_SUCCESS;
		Log.d("SiSySe.u", "Start " + appId + " " + type);
		long projectId = db.getEntryProjectId(appId, type);
		String name = db.getEntryName(appId, type);
		boolean deleted = db.getEntryDeleted(appId, type);
		// Null when this project was never uploaded to the selected service.
		CloudEntry cloudEntry = db.getCloudEntry(projectId, serviceId);

		db.setEntryStatus(projectId, ENTRY_STATUS_UPLOADING);

		AbstractSync.UploadSyncCallback callback = null;
		if (silent) {
			final NotificationCompat.Builder builder = getDefaultNotiBuilder();
			builder.setContentTitle(getString(R.string.noti_upload_title)).setContentText(name)
				.setAutoCancel(false).setOngoing(true);
			callback = new AbstractSync.UploadSyncCallback() {
				// Notification id 0 shows ongoing progress and id 1 the failure. uploadFailed
				// cancels the progress notification before posting the failure.
				final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SimpleSyncService.this);

				@Override
				public void bytesUploaded(long uploaded, long total) {
					builder.setContentInfo(uploaded + "/" + total);
					try {
						notificationManager.notify(0, builder.build());
					} catch (SecurityException ignored) {

					}
				}

				@Override
				public void uploadFailed() {
					notificationManager.cancel(0);
					builder.setContentInfo(getString(R.string.failed)).setOngoing(false);
					try {
						notificationManager.notify(1, builder.build());
					} catch (SecurityException ignored) {

					}
				}

				@Override
				public void uploadSucceeded() {
					notificationManager.cancel(0);
				}
			};
			// Shows 0/length before any bytes are sent.
			callback.bytesUploaded(0, inFile.length());
		}

		try {
			AbstractSync service = AbstractSync.getSync();
			service.prepareAppFolder();
			String cloudID = null;
			// The existing cloud id is used only when the entry has one and checkCloudFile still
			// finds the file. Otherwise the file is uploaded as new.
			if (cloudEntry != null
				&& cloudEntry.mId != null
				&& service.checkCloudFile(cloudEntry) != null) {
				cloudID = cloudEntry.mId;
			}
			CloudEntry updatedFile = null;
			String filename = inFile.getName();
			// Takes the last four characters of the local name. "x.abc" with name "Notes" and type
			// string "t" gives "Notes.t.abc", and a name shorter than four characters throws into
			// the catch below.
			String ext = filename.substring(filename.length() - 4);
			String type_str = "." + DB.getTypeString(type);
			String cloudFilename = name + type_str + ext;
			boolean sizeFaulty = false;
			Log.d("SiSySe.u", "F " + cloudFilename);
			// a wrong file size is retried once
			do {
				try {
					if (deleted || cloudID == null) {
						Log.d("SiSySe.u", "PF " + filename + " " + type_str + " " + ext);
						updatedFile = service.uploadFile(inFile, cloudFilename, callback);
					} else {
						Log.d("SiSySe.u", "DF " + filename + " " + type_str + " " + ext);
						updatedFile = service.updateFile(cloudEntry, inFile, cloudFilename, callback);
					}
					sizeFaulty = false;
				} catch (WrongFileSizeException e) {
					// The first WrongFileSizeException turns false to true and repeats. A second
					// one turns it back to false and ends the loop with updatedFile null, which
					// gives RESULT_UNKNOWN_ERROR.
					sizeFaulty = !sizeFaulty;
				}
			} while (sizeFaulty);
			Log.d("SiSySe.u", "S " + updatedFile);
			if (updatedFile != null) {
				try {
					// The entry time, cloud entry and project file move are done inside one
					// transaction. setTransactionSuccessful comes last, so an exception before it
					// rolls back the DB changes.
					db.beginTransaction();
					db.updateEntry(projectId, -1, null, time, serviceId);
					db.updateCloudEntry(projectId, updatedFile, serviceId);
					db.moveFileToProjectFile(inFile);
					db.setTransactionSuccessful();
					result = RESULT_SUCCESS;
				} finally {
					db.endTransaction();
				}
			} else {
				result = RESULT_UNKNOWN_ERROR;
			}
		} catch (Exception e) {
			// The silent flag doubles as the notify flag for handleException.
			result = handleException(e, silent);
			if (result != RESULT_CLOUD_UNAVAILABLE) {
				inFile.delete();
			}
		} finally {
			// The status is reset on every path. The provider's timestamp cache is refreshed only
			// after a success.
			db.setEntryStatus(projectId, ENTRY_STATUS_IDLE);
			if (result == RESULT_SUCCESS) {
				if (callback != null) {
					callback.uploadSucceeded();
				}
				SimpleSyncProvider.updateTimestampCache(db, this);
			} else if (callback != null) {
				callback.uploadFailed();
			}
		}
		Log.d("SiSySe.u", "End " + result);
		return result;
	}

	/**
	 * Uploads every leftover upload file without notifications, and deletes files that are
	 * unreadable or have unparsable names. Returns false if any upload did not succeed. For
	 * example, "t_42_12345.e" is cut at the first dot and split into type "t", app id 42 and time
	 * 12345, provided "t" is a valid type string.
	 */
	private boolean uploadPendingFiles() {
		boolean success = true;
		DB db = DB.get(this);
		File[] files = db.getUploadFiles();
		if (files != null && files.length > 0) {
			SharedPreferences prefs = AbstractSync.initPrefs(this);
			int serviceId = prefs.getInt("selected_service", 0);
			for (File file : files) {
				Log.d("SiSySe.upf", file.getAbsolutePath());
				boolean delete = true;
				if (file.isFile() && file.canRead()) {
					String name = file.getName();
					int extIndex = name.indexOf('.');
					if (extIndex != -1) {
						name = name.substring(0, extIndex);
					}
					// file names are <type>_<appId>_<time>
					String[] parts = name.split("_");
					if (parts.length == 3 && db.isValidTypeString(parts[0])) {
						try {
							long time = Long.parseLong(parts[2]);
							long appId = Long.parseLong(parts[1]);
							int type = DB.getTypeFromString(parts[0]);
							Log.d("SiSySe.upf", " " + appId);
							int result = upload(db, file, time, appId, type, serviceId, false);
							if (result != RESULT_SUCCESS) {
								Log.d("SiSySe.upf", "Fail " + result);
								success = false;
							}
							// The file is not deleted here after an upload attempt, because upload
							// itself moves it on success or deletes it on failure.
							delete = false;
						} catch (NumberFormatException e) {
							// The parse error is reported and the file falls through to deletion.
							ACRA.getErrorReporter().handleSilentException(e);
						}
					}
				}
				if (delete) {
					try {
						file.delete();
					} catch (Exception ignored) {

					}
				}
			}
		}
		return success;
	}

	/**
	 * Drops banned entries from the list. For example, banned {a, b} and cloud [a, c] leave [c]
	 * and unban b, while a stays banned.
	 */
	private void removeBannedEntries(DB db, int serviceId, ArrayList<CloudEntry> entries) {
		HashSet<String> banned = db.getBannedIds(serviceId);
		for (Iterator<CloudEntry> it = entries.iterator(); it.hasNext(); ) {
			CloudEntry entry = it.next();
			if (db.isBannedId(serviceId, entry.mId)) {
				banned.remove(entry.mId);
				it.remove();
			}
		}
		// ids no longer in the cloud are unbanned
		if (!banned.isEmpty()) {
			for (String id : banned) {
				db.unBanId(serviceId, id);
			}
		}
	}

	/**
	 * Keys are "0", "1", ... in order, and null entries are skipped without leaving a gap, so [e1,
	 * null, e2] gives keys "0" and "1".
	 */
	private Bundle entriesToBundle(ArrayList<CloudEntry> entries) {
		Bundle entryBundle = new Bundle();
		int i = 0;
		for (CloudEntry entry : entries) {
			if (entry != null) {
				Bundle b = new Bundle();
				b.putString("_id", entry.getEntryId());
				b.putString("name", entry.mName);
				b.putLong("cloud_time", entry.mTime);
				b.putBoolean("deleted", entry.mDeleted);
				entryBundle.putBundle(Integer.toString(i++), b);
			}
		}
		return entryBundle;
	}

	/**
	 * Runs on the main thread and must come before downloadMetadata, which reads mAppEntries.
	 */
	public void beforeDownload() {
		SharedPreferences prefs = AbstractSync.initPrefs(this);
		int serviceId = prefs.getInt("selected_service", 0);
		DB db = DB.get(this);
		try {
			mAppEntries = db.getAppCloudEntries(serviceId);
			Log.d("SiSySe.bd", "D " + mAppEntries);
			Bundle b = entriesToBundle(mAppEntries);
			messageToActivity(MSG_APP_ENTRIES, b);
		} finally {
			db.close();
		}
	}

	/**
	 * While download() runs, the loop checks the flag before each entry and again before each
	 * transfer.
	 */
	public void cancelDownload() {
		mCancelDownload.set(mCanCancelDownload.get());
	}

	/**
	 * downloadMetadata catches its own exceptions. The failure listener handles anything thrown
	 * past it.
	 */
	public void downloadMetadataAsync() {
		Tasks.call(mExecutor, () -> {
			downloadMetadata();
			return null;
		}).addOnFailureListener(e -> handleException(e, false));
	}

	/**
	 * After this returns, mCloudEntries holds only the cloud entries to download. An app entry
	 * found in the cloud with a cloud time less than or equal to its own is marked up to date, so
	 * app time 100 and cloud time 100 drop out while cloud time 120 stays. An app entry missing
	 * from the cloud has its local entry and cloud record wiped.
	 */
	public void downloadMetadata() {
		int result = RESULT_SUCCESS;
		try {
			SharedPreferences prefs = AbstractSync.initPrefs(this);
			int serviceId = prefs.getInt("selected_service", 0);
			AbstractSync service = AbstractSync.getSync();
			DB db = DB.get(this);
			if (Network.isConnected(this)) {
				service.prepareAppFolder();
				db.beginTransaction();
				try {
					mCloudEntries = service.downloadCloudEntries();
					removeBannedEntries(db, serviceId, mCloudEntries);
					Log.d("SiSySe.dm", "C " + mCloudEntries);
					messageToActivity(MSG_CLOUD_ENTRIES, entriesToBundle(mCloudEntries));
					for (Iterator<CloudEntry> appIt = mAppEntries.iterator(); appIt.hasNext(); ) {
						CloudEntry appEntry = appIt.next();
						// Matching relies on CloudEntry.equals.
						int index = mCloudEntries.indexOf(appEntry);
						if (index != -1) {
							CloudEntry cloudEntry = mCloudEntries.get(index);
							if (cloudEntry.mTime <= appEntry.mTime) {
								mCloudEntries.remove(index);
								messageToActivity(MSG_ENTRY_UP_TO_DATE, cloudEntry.getEntryId());
							}
						} else {
							long projectId = db.getEntryProjectId(appEntry, serviceId);
							int wiped = db.wipeEntry(projectId);
							db.wipeCloudEntry(projectId, serviceId);
							Log.d("SiSySe.dm", "N " + projectId + " " + wiped);
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
			} else {
				messageToActivity(MSG_DOWNLOAD_FAILED_NO_NETWORK);
				result = RESULT_NO_NETWORK;
			}
		} catch (InvalidAccessDataException e) {
			accessDataInvalid();
			result = RESULT_INVALID_ACCESS_DATA;
		} catch (Exception e) {
			result = handleException(e, false);
		}
		// Every path ends with exactly one of these two messages, including no network and invalid
		// access data.
		messageToActivity(result == RESULT_SUCCESS ? MSG_DOWNLOADED_META : MSG_DOWNLOAD_META_FAILED);
	}

	public void downloadAsync(boolean manual) {
		Log.d("SiSySe.da", "a " + manual);
		Tasks.call(mExecutor, () -> {
			download(manual, false);
			return null;
		}).addOnFailureListener(e -> handleException(e, false));
	}

	/**
	 * Processes the queued cloud entries in order. A project unknown to the app is created through
	 * provider insert, and a known one is updated through provider update unless it is forbidden.
	 * A provider failure bans the cloud id and wipes the local records. Every processed entry
	 * except a forbidden one is removed from the list, so a cancelled or failed run leaves the
	 * rest for a later call.
	 */
	public void download(boolean manual, boolean silent) {
		Log.d("SiSySe.d", "s");
		final DB db = DB.get(this);
		int result = RESULT_SUCCESS;
		try {
			mCanCancelDownload.set(true);
			SharedPreferences prefs = AbstractSync.initPrefs(this);
			int serviceId = prefs.getInt("selected_service", 0);
			AbstractSync service = AbstractSync.getSync();
			// the forbidden project is moved to the end of the list
			if (!manual && mForbiddenProjectId != null) {
				for (final Iterator<CloudEntry> it = mCloudEntries.iterator(); it.hasNext(); ) {
					final CloudEntry entry = it.next();
					// The Long field is unboxed here, so the comparison is by value.
					if (db.getEntryProjectId(entry, serviceId) == mForbiddenProjectId) {
						Log.d("SiSySe.d", "fb!");
						it.remove();
						mCloudEntries.add(entry);
						break;
					}
				}
			}
			// A cancel stops the loop before the next entry, and entries not yet reached stay
			// queued.
			for (final Iterator<CloudEntry> it = mCloudEntries.iterator(); !mCancelDownload.get() && it.hasNext(); ) {
				final CloudEntry entry = it.next();
				boolean forbidden = false;
				boolean skip = false;
				// In silent mode an entry is skipped when the DB holds an auto-sync status whose
				// first value is false. Unknown projects (-1) and a missing status are not
				// skipped.
				if (silent) {
					final long projectId = db.getEntryProjectId(entry, serviceId);
					if (projectId != -1) {
						final Pair<Boolean, Boolean> status = db.getAutoSyncStatus(db.getEntryAppId(projectId),
							entry.mType);
						skip = status != null && !status.first;
					}
				}
				Log.d("SiSySe.d", "skip " + skip);
				if (!skip) {
					// Encrypted entries are skipped outside the tt variant, and they are still
					// removed from the list below.
					if (entry.mFileType == FILE_TYPE_CRYPT && !isTT()) {
						messageToActivity(MSG_FILE_SKIPPED, entry.getEntryId());
					} else {
						if (mDownloaded == null) {
							mDownloaded = new HashSet<>(mCloudEntries.size());
						}
						File outFile = null;
						boolean isDownloaded = mDownloaded.contains(entry);
						if (isDownloaded) {
							Log.d("SiSySe.d", "SH " + entry.mPath);
							outFile = db.getDownloadFile(entry, serviceId);
						}
						if (outFile == null) {
							messageToActivity(MSG_START_DOWNLOAD, entry.getEntryId());
							try {
								outFile = db.createDownloadFile(entry, serviceId);
								mDownloaded.add(entry);
							} catch (IOException e) {
								// Wrapping ends the whole run through the outer catch, not just
								// this entry.
								throw new SyncException(e);
							}
						}
						// If the file is not writable or a cancel arrived, nothing is downloaded,
						// and the entry is still removed from the list.
						if (outFile.canWrite() && !mCancelDownload.get()) {
							if (Network.isConnected(this)) {
								long projectId = db.getEntryProjectId(entry, serviceId);

								db.setEntryStatus(projectId, ENTRY_STATUS_DOWNLOADING);

								try {
									// A transfer failure deletes the partial file and aborts the
									// whole run.
									service.downloadFile(entry, outFile);
								} catch (final Exception e) {
									outFile.delete();
									throw new SyncException(e);
								}
								boolean deciphered = true;
								// A wrong password returns false and leads to the wipe branch
								// below. An exception also sets false, notifies and records
								// RESULT_DECRYPTION_FAILED while the loop goes on.
								if (entry.mFileType == FILE_TYPE_CRYPT) {
									String pwd = prefs.getString("password", "");
									try {
										deciphered = decipherFile(outFile, pwd);
									} catch (Exception e) {
										deciphered = false;
										outFile.delete();
										NotificationCompat.Builder builder = getImportantNotiBuilder();
										builder.setContentTitle(getString(R.string.decryption_failed))
											.setContentText(entry.mName).setAutoCancel(true);
										try {
											NotificationManagerCompat.from(this).notify(1, builder.build());
										} catch (SecurityException ignored) {

										}
										result = RESULT_DECRYPTION_FAILED;
									}
								}
								if (deciphered) {
									messageToActivity(MSG_FILE_DOWNLOADED, entry.getEntryId());
									Log.d("SiSySe.d", "A");
									ContentResolver resolver = getContentResolver();
									String type = DB.getTypeString(entry.mType);
									String name = db.getEntryName(projectId);
									int nameConflictPref = prefs.getInt("name_conflict_strategy", 0);
									// The path is base/type/projectId/name/fileTypeStr, for
									// example ".../<type>/7/Notes/e". A null type string makes the
									// URI null, so no provider call is made.
									Uri uri = isTT() ? URI_APP_AUTHORITY_DOWNLOAD : URI_APP_AUTHORITY_DOWNLOAD_TTF;
									if (type != null) {
										uri = uri.buildUpon().appendPath(type).appendPath(Long.toString(
											projectId)).appendPath(name).appendPath(FILE_TYPE_STRS[entry
											.mFileType]).build();
									} else {
										uri = null;
									}
									boolean failed = false;
									try {
										db.beginTransaction();
										if (uri != null) {
											Log.d("SiSySe.d", "U " + uri);
											// An entry missing from the app entries is new to the
											// app. The name-conflict preference is appended, and
											// the returned URI's first three segments are the app
											// id, the final name and the new id. Fewer than three
											// segments, or a null result, count as a failure.
											if (!mAppEntries.contains(entry)) {
												Log.d("SiSySe.d", "I");
												uri = uri.buildUpon().appendPath(Integer.toString(nameConflictPref)).build();
												try {
													List<String> segments = null;
													Uri insert = resolver.insert(uri, new ContentValues(0));
													if (insert != null) {
														segments = insert.getPathSegments();
													}
													if (segments != null && segments.size() > 2) {
														long appId = Long.parseLong(segments.get(0));
														String newName = segments.get(1);
														long newId = Long.parseLong(segments.get(2));
														db.updateEntry(projectId, appId, newName, newId, serviceId);
														if (silent) {
															// Projects created by a silent download get auto
															// sync switched on.
															db.setAutoSyncStatus(appId, entry.mType, true, true);
														}
													} else {
														failed = true;
													}
												} catch (NullPointerException e) {
													// The file and its cached download are dropped
													// before rethrowing, and handleException maps the
													// IllegalStateException to an unknown error, ending
													// the run.
													mDownloaded.remove(entry);
													outFile.delete();
													throw new IllegalStateException("Invalid uri " + uri.toString(), e);
												}
											} else {
												long appId = db.getEntryAppId(projectId);
												Log.d("SiSySe.d", "CHK " + appId + " " + mForbiddenProjectId);
												// Only non-manual downloads honour the forbidden id,
												// compared here with the entry's app id.
												forbidden = !manual && mForbiddenProjectId != null
													&& mForbiddenProjectId.equals(appId);
												if (forbidden) {
													messageToActivity(MSG_FILE_FORBIDDEN, entry.getEntryId());
												} else {
													// The current time becomes the new entry id. In this
													// call an update count of 0 counts as success and
													// any other count as failure.
													long newId = System.currentTimeMillis();
													uri = uri.buildUpon().appendPath(Long.toString(appId))
														.appendPath(Long.toString(newId)).build();
													int updated = resolver.update(uri, new ContentValues(0), null, null);
													Log.d("SiSySe.d", "CU " + updated);
													if (updated != 0) {
														failed = true;
													} else {
														db.updateEntry(projectId, -1, null, newId, serviceId);
													}
												}
											}
										}
										if (!failed) {
											db.setEntryStatus(projectId, ENTRY_STATUS_IDLE);
											// A forbidden entry keeps its downloaded file and
											// stays in mDownloaded and the queue, so the next run
											// reuses the file instead of downloading it again.
											if (!forbidden) {
												Log.d("SiSySe.d", "DA");
												db.updateCloudEntry(projectId, entry, serviceId);
												db.moveFileToProjectFile(outFile);
												messageToActivity(MSG_FILE_APPLIED, entry.getEntryId());
											} else {
												Log.d("SiSySe.d", "DAF");
											}
										} else {
											Log.d("SiSySe.d", "DB");
											// The banned id is filtered out by removeBannedEntries
											// in later metadata loads, until it disappears from
											// the cloud.
											mDownloaded.remove(entry);
											db.addBannedId(serviceId, entry.mId);
											db.wipeCloudEntry(projectId, serviceId);
											db.wipeEntry(projectId);
											outFile.delete();
											messageToActivity(MSG_FILE_BANNED, entry.getEntryId());
										}
										// The transaction is committed for both the applied and
										// the banned outcome.
										db.setTransactionSuccessful();
									} finally {
										db.endTransaction();
									}
								} else {
									db.wipeCloudEntry(projectId, serviceId);
									db.wipeEntry(projectId);
									messageToActivity(MSG_FILE_WIPED, entry.getEntryId());
								}
							} else {
								// The result is recorded, but the loop goes on, and each later
								// entry runs into the same check.
								result = RESULT_NO_NETWORK;
								messageToActivity(MSG_DOWNLOAD_FAILED_NO_NETWORK);
							}
						}
					}
				}
				// a forbidden entry stays in the list for a later download
				if (!forbidden) {
					it.remove();
				}
			}
		} catch (InvalidAccessDataException e) {
			result = RESULT_INVALID_ACCESS_DATA;
			accessDataInvalid();
		} catch (Exception e) {
			result = handleException(e, false);
		} finally {
			Log.d("SiSySe.d", "e");
			// Both flags are reset so that a cancel cannot carry over into the next run.
			mCanCancelDownload.set(false);
			mCancelDownload.set(false);
			SimpleSyncProvider.updateTimestampCache(db, this);
			db.close();
			// The error code goes out with both messages, and it is 0 on success.
			messageToActivity(result == RESULT_SUCCESS ? MSG_DOWNLOAD_FINISHED :
				MSG_DOWNLOAD_FAILED, errorCodeToBundle(result));
		}
	}

	private Bundle errorCodeToBundle(int errorCode) {
		Bundle b = new Bundle(1);
		b.putInt("error_code", errorCode);
		return b;
	}

	/**
	 * Local project files are deleted first. If a cloud entry exists, it is deleted online with an
	 * ongoing notification and its records are wiped in a transaction, or offline it is queued
	 * with deleteCloudEntryLater until the network returns. Without a DB entry or cloud entry,
	 * only the local files are removed.
	 */
	public void deleteFromCloud(int type, long appId) {
		DB db = DB.get(this);
		try {
			Log.d("SiSySe.dfc", "S " + type + " " + appId);
			SharedPreferences prefs = AbstractSync.initPrefs(this);
			int serviceId = prefs.getInt("selected_service", 0);
			AbstractSync service = AbstractSync.getSync();
			db.deleteProjectFiles(type, appId);
			ContentValues values = db.getEntry(appId, type);
			if (values != null) {
				long projectId = values.getAsLong("_id");
				CloudEntry entry = db.getCloudEntry(projectId, serviceId);
				if (entry != null) {
					Log.d("SiSySe.dfc", "E " + entry);

					db.setEntryStatus(projectId, ENTRY_STATUS_DELETING);

					if (Network.isConnected(this)) {
						Log.d("SSS.deleteFromCloud", "DELETE CLOUD FILE");
						final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
						NotificationCompat.Builder builder = getDefaultNotiBuilder();
						builder.setContentTitle(getString(R.string.noti_delete_title)).setContentText(db.getEntryName(appId, type))
							.setAutoCancel(false).setContentInfo(getString(R.string.is_deleted)).setOngoing(true);
						try {
							notificationManager.notify(0, builder.build());
						} catch (SecurityException ignored) {

						}
						try {
							// The notification is cancelled even if the delete throws. The
							// exception then skips the wipe below and reaches handleException.
							service.deleteCloudFile(entry);
						} finally {
							notificationManager.cancel(0);
						}
						try {
							db.beginTransaction();
							db.wipeEntry(projectId);
							db.wipeCloudEntry(projectId, serviceId);
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					} else {
						Log.d("SSS.deleteFromCloud", "DELETE CLOUD FILE LATER");
						db.deleteCloudEntryLater(entry);
						Network.waitForNetwork(this, isTT() ? "de.ixsatro.tt.plugin.simplesync.NETWORK" :
							"de.ixsatro.ttf.plugin.simplesync.NETWORK");
					}
				}
			}
			Log.d("SSS.deleteFromCloud", "FERTIG");
		} catch (InvalidAccessDataException e) {
			accessDataInvalid();
		} catch (Exception e) {
			handleException(e, true);
		} finally {
			SimpleSyncProvider.updateTimestampCache(db, this);
			db.close();
		}
	}

	/**
	 * Returns true when nothing is pending. It returns false when an entry could not be deleted
	 * for lack of network or an exception ended the loop. The invalid access data catch does not
	 * set the result to false.
	 */
	boolean deletePendingCloudEntries() {
		boolean deleted = true;
		Log.d("SiSySe.dpce", "S");
		DB db = DB.get(this);
		try {
			SharedPreferences prefs = AbstractSync.initPrefs(this);
			int serviceId = prefs.getInt("selected_service", 0);
			ArrayList<CloudEntry> entries = db.getPendingDeleteCloudEntries(serviceId);
			Log.d("SiSySe.dpce", entries.toString());
			if (!entries.isEmpty()) {
				final AbstractSync service = AbstractSync.getSync();
				for (Iterator<CloudEntry> it = entries.iterator(); it.hasNext(); ) {
					final CloudEntry entry = it.next();
					if (entry != null) {
						Log.d("SiSySe.dpce", entry.toString());
						// Offline entries stay pending, and the loop continues so every one is
						// counted.
						if (Network.isConnected(this)) {
							final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
							final NotificationCompat.Builder builder = getDefaultNotiBuilder();
							long projectId = db.getEntryProjectId(entry, serviceId);
							Log.d("SiSySe.dpce", "pid " + projectId);
							builder.setContentTitle(getString(R.string.noti_delete_title)).setContentText(db.getEntryName(projectId))
								.setContentInfo(getString(R.string.is_deleted)).setAutoCancel(false).setOngoing(true);
							try {
								notificationManager.notify(0, builder.build());
							} catch (SecurityException ignored) {

							}
							try {
								service.deleteCloudFile(entry);
							} finally {
								notificationManager.cancel(0);
							}
							// The pending record is removed only after the cloud delete returned.
							// An exception leaves it, and the rest of the list, for the next run.
							db.deletePendingCloudEntry(entry);
							db.wipeEntry(projectId);
							db.wipeCloudEntry(projectId, serviceId);
						} else {
							deleted = false;
						}
					}
				}
			}
		} catch (InvalidAccessDataException e) {
			accessDataInvalid();
		} catch (Exception e) {
			deleted = false;
			handleException(e, true);
		} finally {
			db.close();
			Log.d("SiSySe.dpce", "E");
		}
		return deleted;
	}

	/**
	 * The checks run in order and look only one cause deep. Invalid access data clears the access
	 * data and notifies. An MSAL UI-required cause gives the same code without clearing anything.
	 * An IO or Dropbox failure means the cloud is unavailable, with a notification only if notify
	 * is set. Anything unmatched is reported silently, so a wrapper around an IOException gives
	 * RESULT_CLOUD_UNAVAILABLE.
	 */
	private int handleException(Exception e, boolean notify) {
		int result;
		e.printStackTrace();
		Throwable cause = e.getCause();
		if (e instanceof InvalidAccessDataException || e instanceof UserRecoverableAuthIOException
			|| cause instanceof UserRecoverableAuthIOException) {
			result = RESULT_INVALID_ACCESS_DATA;
			accessDataInvalid();
		}
		else if (cause instanceof MsalUiRequiredException)
		{
			result = RESULT_INVALID_ACCESS_DATA;
		}
		else if (e instanceof IOException || cause instanceof IOException || cause instanceof DbxException) {
			result = RESULT_CLOUD_UNAVAILABLE;
			if (notify) {
				unknownHost();
			}
		} else if (e instanceof MissingUploadFileException) {
			result = RESULT_NO_FILE;
		} else {
			result = RESULT_UNKNOWN_ERROR;
			ACRA.getErrorReporter().handleSilentException(e);
		}
		return result;
	}

	/**
	 * All messages use notification id 2, so a newer one replaces the previous one. With an
	 * action, tapping opens that activity in this package.
	 */
	private void showNotification(String intentAction, String title, String text) {
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		NotificationCompat.Builder builder = getDefaultNotiBuilder();
		builder.setContentTitle(title).setContentText(text).setAutoCancel(true).setSubText(text);
		if (intentAction != null) {
			int flags = PendingIntent.FLAG_CANCEL_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			builder.setContentIntent(PendingIntent.getActivity(this, 0,
				new Intent(intentAction).setPackage(getPackageName()),
				flags));
		}
		try {
			notificationManager.notify(2, builder.build());
		} catch (SecurityException ignored) {

		}
	}

	/**
	 * Drops the stored access data and points the notification at the SYNC action of the current
	 * variant.
	 */
	private void accessDataInvalid() {
		AbstractSync sync = AbstractSync.getSync();
		if (sync != null) {
			sync.removeAccessData();
		}
		showNotification(isTT() ? "de.ixsatro.tt.plugin.simplesync.SYNC"
				: "de.ixsatro.ttf.plugin.simplesync.SYNC",
			getString(R.string.access_data_invalid_title),
			getString(R.string.access_data_invalid_msg));
	}

	private void unknownHost() {
		showNotification(null, getString(R.string.msg_unknown_host_title), getString(R.string.msg_unknown_host_msg));
	}

	private void googleDriveNotAccessible() {
		showNotification(null, getString(R.string.gd_not_accessible_title), getString(R.string.gd_not_accessible_msg));
	}

	/**
	 * Low-priority info channel, used for progress, delete and status notifications.
	 */
	private NotificationCompat.Builder getDefaultNotiBuilder() {
		NotificationCompat.Builder b = new NotificationCompat.Builder(getBaseContext(), NotificationChannelHelper.getInfoChannelId())
			.setSmallIcon(R.drawable.noti_icon);
		b.setPriority(NotificationCompat.PRIORITY_LOW);
		return b;
	}

	/**
	 * High-priority channel, used for encryption and decryption failures.
	 */
	private NotificationCompat.Builder getImportantNotiBuilder() {
		NotificationCompat.Builder b = new NotificationCompat.Builder(getBaseContext(), NotificationChannelHelper.getImportantChannelId())
			.setSmallIcon(R.drawable.noti_icon);
		b.setPriority(NotificationCompat.PRIORITY_HIGH);
		return b;
	}
}
