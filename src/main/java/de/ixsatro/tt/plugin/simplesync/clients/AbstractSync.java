/*
 * Base class for the cloud service adapters. Its static part keeps one shared "sync"
 * SharedPreferences and maps the stored service id to the matching adapter; its instance part
 * stores the chosen upload and download folder ids in those same prefs. The abstract methods list
 * what each service implements: login, folder loading, app-folder handling, transfer, checks and
 * access removal. initPrefs has to run with a Context before getPrefs, getSync or the folder
 * helpers are used, because they read the static field directly. The two callback interfaces
 * report login results and upload progress back to callers.
 */
package de.ixsatro.tt.plugin.simplesync.clients;

import android.content.Context;
import android.content.SharedPreferences;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;
import de.ixsatro.tt.plugin.simplesync.SiSyApp;
import de.ixsatro.tt.plugin.simplesync.clients.box.BoxSync;
import de.ixsatro.tt.plugin.simplesync.clients.dropbox.DropboxSync;
import de.ixsatro.tt.plugin.simplesync.clients.googledrive.GoogleDriveSync;
import de.ixsatro.tt.plugin.simplesync.clients.msgraph.MSGraphSync;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidAccessDataException;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public abstract class AbstractSync {
    
    /**
     * Returned by getRootDir; this class never sets it, so it stays null unless a subclass assigns
     * it.
     */
    protected Dir mRootDir;
    
    protected boolean mIsTT;
    
    // Saves selections and toggles in the "sync" preferences file.
    private static SharedPreferences sPrefs;

    /**
     * Only the first call's Context is used; later calls return the stored prefs and ignore their
     * argument.
     */
    public static SharedPreferences initPrefs(Context context) {
        if (sPrefs == null)
        {
            sPrefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    public static SharedPreferences getPrefs() {
        return sPrefs;
    }

    
    /**
     * Id 0 gives null, ids 1 to 4 give the matching service's adapter for the current host flag,
     * and any other id throws InvalidAccessDataException. For example, id 3 returns
     * GoogleDriveSync.get(app.hasTT()).
     */
    public static AbstractSync getSync() {
        SharedPreferences p = getPrefs();
        int id = p.getInt("selected_service", 0);
        
        if (id == 0) return null;
        SiSyApp app = SiSyApp.get();
        // The range check ensures every id that reaches the switch has a case, so the throw below
        // only handles ids outside 1 to 4.
        if (id > 0 && id < 5) {
            boolean isTT = app.hasTT();
            switch(id) {
            case 1: 
                return BoxSync.get(isTT);
            case 2: 
                return DropboxSync.get(isTT);
            case 3: 
                return GoogleDriveSync.get(isTT);
            case 4: 
                return MSGraphSync.get(isTT);
            }
        }
        throw new InvalidAccessDataException("Couldn't get sync adapter for service id " + id);
    }

    
    
    
    public Dir getRootDir() {
        return mRootDir;
    }
    
    public String getCloudUploadDirId() {
        // When hasTT is false this is null even if an id is stored.
        return SiSyApp.get().hasTT() ? sPrefs.getString("select_folder_single_choice_id", null) : null;
    }
    
    public void setCloudUploadDirId(String id) {
        sPrefs.edit().putString("select_folder_single_choice_id", id).apply();
    }
    
    public Set<String> getCloudDownloadDirIds() {
        boolean isTT = SiSyApp.get().hasTT();
        Set<String> downloadIds = isTT ? sPrefs.getStringSet("select_folder_multi_choice_ids", null) : null;
        // An empty stored set is reported as null, so callers only need to check for null; the set
        // is also null when hasTT is false.
        return downloadIds != null && downloadIds.size() > 0 ? downloadIds : null /* null not empty */;
    }
    
    public void setCloudDownloadDirIds(Set<String> ids) {
        sPrefs.edit().putStringSet("select_folder_multi_choice_ids", ids).apply();
    }

    /**
     * Both folder keys are removed in one edit, so the upload and download selections are cleared
     * together.
     */
    public void clearCloudDirSelection() {
        sPrefs.edit()
            .remove("select_folder_single_choice_id")
            .remove("select_folder_multi_choice_ids")
            .apply();
    }

    public abstract void login(LoginCallback cb);

    public abstract Dir loadFolders();

    public abstract void clearAppFolder();

    public abstract void downloadFile(CloudEntry entry, File file);

    public abstract void deleteCloudFile(CloudEntry entry);

    public abstract ArrayList<CloudEntry> downloadCloudEntries();

    public abstract CloudEntry updateFile(CloudEntry entry, File targetFile, String remoteFilename, UploadSyncCallback uploadSyncCallback);

    public abstract CloudEntry uploadFile(File targetFile, String remoteFilename, UploadSyncCallback uploadSyncCallback);

    public abstract void prepareAppFolder();

    public abstract CloudEntry checkCloudFile(CloudEntry entry);

    public abstract boolean isOk();

    public abstract void removeAccessData();
    
    /**
     * Reports upload progress as uploaded out of total bytes, followed by one final outcome call.
     */
    public interface UploadSyncCallback
    {

        void bytesUploaded(long uploaded, long total);

        void uploadFailed();

        void uploadSucceeded();
    }

    public interface LoginCallback {

        /**
         * hasInCloudData tells the caller whether the service already holds data after a
         * successful login.
         */
        void loginSucceeded(boolean hasInCloudData);

        void loginFailed(Exception e);
    }
}
