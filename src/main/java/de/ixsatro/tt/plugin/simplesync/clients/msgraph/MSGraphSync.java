/*
 * Syncs files between the device and one fixed app folder in the user's OneDrive through Microsoft
 * Graph, using MSAL for the token and OkHttp for the blocking HTTP calls. Every request starts in
 * createRequest, which attaches a silently fetched bearer token, and most responses pass through
 * throwOnResponseFailure, which turns failed status codes into exceptions. The app folder's id is
 * cached in mRootFolderId: prepareAppFolder looks it up or creates it, and login, loadFolders and
 * clearAppFolder reach it. updateFile and downloadCloudEntries read the cached value as it stands,
 * so one of the others must have run first. Most failures reach callers as SyncException.
 */
package de.ixsatro.tt.plugin.simplesync.clients.msgraph;

import android.net.Uri;

import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ICurrentAccountResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;
import de.ixsatro.tt.plugin.simplesync.R;
import de.ixsatro.tt.plugin.simplesync.SiSyApp;
import de.ixsatro.tt.plugin.simplesync.clients.AbstractSync;
import de.ixsatro.tt.plugin.simplesync.clients.Dir;
import de.ixsatro.tt.plugin.simplesync.exception.InvalidAccessDataException;
import de.ixsatro.tt.plugin.simplesync.exception.SyncException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MSGraphSync extends AbstractSync {

    /**
     * Shared instance: get builds it on the first call with that call's flag, and later calls
     * return it unchanged whatever flag they pass.
     */
    private static MSGraphSync mInstance;
    /**
     * One OkHttp client serves every call, so connections and threads are reused across requests.
     */
    private final OkHttpClient okClient = new OkHttpClient();
    /**
     * Graph item id of the app folder. It stays null until prepareAppFolder resolves it, and
     * clearAppFolder sets it back to null so that the next loadFolders resolves it again.
     */
    private String mRootFolderId = null;

    /**
     * Private so that instances come only from get; the flag decides whether loadFolders walks the
     * subfolders.
     */
    private MSGraphSync(boolean isTT) {
        mIsTT = isTT;
    }

    public static MSGraphSync get(boolean isTT) {
        if (mInstance == null) mInstance = new MSGraphSync(isTT);
        return mInstance;
    }


    /**
     * Builds a new single-account MSAL client from the raw msal_config resource on each call. This
     * synchronous factory blocks and can throw MsalException or InterruptedException, which the
     * callers handle.
     */
    private ISingleAccountPublicClientApplication getApp()
            throws MsalException, InterruptedException {
        return PublicClientApplication.createSingleAccountPublicClientApplication(SiSyApp.get(),
                R.raw.msal_config);
    }

    /**
     * Starts a Graph request carrying a bearer token for the one signed-in account, fetched again
     * on each call. Callers add the method and body and then build it. The token fetch blocks
     * until MSAL answers.
     */
    private Request.Builder createRequest(String url) {
        try {
            ISingleAccountPublicClientApplication app = getApp();
            String accessToken;
            ICurrentAccountResult result = app.getCurrentAccount();
            // With no signed-in account there is no token, which ends in
            // InvalidAccessDataException just as a null token does.
            if (result.getCurrentAccount() != null) {
                AcquireTokenSilentParameters params =
                        new AcquireTokenSilentParameters.Builder().withScopes(Arrays.asList
                                (MSGraphConstants.SCOPES)).forAccount(result
                                .getCurrentAccount()).fromAuthority("https://login.microsoftonline.com/common").build();
                // Silent acquisition returns a cached token or refreshes it without the user; when
                // that is not possible MSAL throws an MsalException, which is wrapped below as
                // SyncException.
                IAuthenticationResult authResult = app.acquireTokenSilent(params);
                accessToken = authResult.getAccessToken();
            } else accessToken = null;
            if (accessToken != null) {
                return new Request.Builder().addHeader("Authorization",
                        "Bearer " + accessToken).url(url);
            } else {
                // createRequest declares no checked exceptions, so this exception and
                // SyncException are unchecked and pass through callers' IOException catches
                // without being wrapped.
                throw new InvalidAccessDataException();
            }
        } catch (InterruptedException | MsalException e) {
            throw new SyncException(e);
        }
    }


    @Override
    public Dir loadFolders() {
        // Resolves the app folder first so that the root Dir gets a real id.
        if (mRootFolderId == null) prepareAppFolder();
        mRootDir = new Dir(mRootFolderId, "Project Schedule - SimpleSync", 0);
        // Without the flag the root is returned with no subfolders and no listing request is made.
        if (mIsTT) {
            // Breadth-first walk: each pass lists one folder and queues the subfolders it finds,
            // so the root is at level 0, its children at 1 and theirs at 2.
            Queue<Dir> foldersToLoad = new LinkedList<>();
            boolean error = false;
            foldersToLoad.add(mRootDir);
            while (!foldersToLoad.isEmpty()) {
                Dir currentDir = foldersToLoad.remove();
                Request request = createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" + currentDir.getId() + "/children").build();
                try (Response response = okClient.newCall(request).execute()) {
                    throwOnResponseFailure(response);
                    ResponseBody body = response.body();
                    String json = body != null ? body.string() : null;
                    // Pages through one folder's listing. Each page adds its live subfolders and
                    // then either follows @odata.nextLink or leaves the loop; a null body also
                    // ends it.
                    do {
                        if (json != null) {
                            JSONObject jsonObject = new JSONObject(json);
                            JSONArray items = jsonObject.optJSONArray("value");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.optJSONObject(i);
                                    if (item != null) {
                                        // Only entries with a folder facet and no deleted marker
                                        // count; files are skipped here.
                                        if (item.has("folder") && isNotItemDeleted(item)) {
                                            Dir dir = new Dir(item.getString("id"), item.getString(
                                                    "name"),
                                                    currentDir.getLevel() + 1);
                                            currentDir.addSubDir(dir);
                                            foldersToLoad.add(dir);
                                        }
                                    }
                                }
                            }
                            if (jsonObject.has("@odata.nextLink")) {
                                String nextPage = jsonObject.getString("@odata.nextLink");
                                request = createRequest(nextPage).build();
                            } else {
                                break;
                            }

                            // read the next page before its response gets closed
                            try (Response otherResponse = okClient.newCall(request).execute()) {
                                throwOnResponseFailure(otherResponse);
                                body = otherResponse.body();
                                json = body != null ? body.string() : null;
                            }
                        } else break;
                    } while (true);
                } catch (IOException | JSONException e) {
                    // A failed folder does not stop the walk, and the rest of the queue is still
                    // listed, but the whole tree is discarded below.
                    error = true;
                }
            }
            // Callers get null rather than a partial tree when any listing failed, and mRootDir is
            // cleared as well.
            if (error) mRootDir = null;
        }
        return mRootDir;
    }

    @Override
    public void login(LoginCallback callback) {
        try {
            // Fetching the app folder by its path checks both the token and drive access; a 404
            // here only means that the folder does not exist yet.
            Request request =
                    createRequest("https://graph.microsoft.com/v1.0/me/drive/root:/Project Schedule - SimpleSync")
                            .build();
            try (Response response = okClient.newCall(request).execute()) {
                throwOnResponseFailure(response);
            }
            // prepareAppFolder runs before the callback is told about success, so a failure there
            // reaches loginFailed alone.
            prepareAppFolder();
            callback.loginSucceeded(true);
        } catch (FileNotFoundException e) {
            callback.loginSucceeded(false);
        } catch (Exception e) {
            callback.loginFailed(e);
        }
    }

    /**
     * Turns a non-2xx response into an exception and leaves 2xx responses untouched. A 302 passes
     * through, so callers go on to read its body. A 401 means the token was refused. A 404 becomes
     * FileNotFoundException, an IOException that most callers wrap in SyncException. Any other
     * code uses the response body text as the message.
     */
    private void throwOnResponseFailure(Response response) throws IOException {
        if (!response.isSuccessful()) {
            switch (response.code()) {
                case 302:
                    // Redirected
                    break;
                case 401:
                    throw new InvalidAccessDataException();
                case 404:
                    throw new FileNotFoundException();
                default:
                    ResponseBody errorBody = response.body();
                    String errorMessage = errorBody != null ? errorBody.string() : "";
                    throw new SyncException(errorMessage);
            }

        }
    }

    @Override
    public boolean isOk() {
        // Access counts as present while the ms_graph_account preference key exists, whatever its
        // value; removeAccessData deletes the key.
        return AbstractSync.getPrefs().contains("ms_graph_account");
    }


    /**
     * Maps one Graph driveItem to an MSGraphEntry with its id, name, modification time in epoch
     * milliseconds and parent folder id. A missing id, name or lastModifiedDateTime throws
     * JSONException, and a missing parentReference gives a null parent id.
     */
    private MSGraphEntry createEntryFromJson(JSONObject jsonObject) throws JSONException {
        String name = jsonObject.getString("name");
        String modifyDate = jsonObject.getString("lastModifiedDateTime");
        // Graph gives UTC times, with or without milliseconds. Trailing text such as the 'Z' is
        // ignored by parse(String); a time that can't be read leaves the current time.
        SimpleDateFormat sdf = new SimpleDateFormat(modifyDate.indexOf('.') != -1 ? "yyyy-MM-dd'T'HH:mm:ss.SSS"
                : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Without UTC the pattern would be read in the device's zone, which would shift every time
        // by that zone's offset.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This is the fallback, so a time that can't be read makes the file look as if it was
        // modified just now.
        long modifyTime = System.currentTimeMillis();
        try {
            Date converted = sdf.parse(modifyDate);
            if (converted != null) modifyTime = converted.getTime();
        } catch (ParseException ignored) {
        }
        String parentId;
        JSONObject parentReference = jsonObject.optJSONObject("parentReference");
        if (parentReference != null) parentId = parentReference.getString("id");
        else parentId = null;
        return new MSGraphEntry(jsonObject.getString("id"), name, modifyTime, parentId);
    }

    @Override
    public CloudEntry checkCloudFile(CloudEntry cloudEntry) {
        Request request = createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" + cloudEntry.mId).build();
        try (Response response = okClient.newCall(request).execute()) {
            throwOnResponseFailure(response);
            ResponseBody body = response.body();
            if (body != null) {
                String json = body.string();
                JSONObject jsonObject = new JSONObject(json);
                if (isNotItemDeleted(jsonObject)) return createEntryFromJson(jsonObject);
            }
        } catch (IOException | JSONException e) {
            throw new SyncException(e);
        }
        return null;
    }

    private boolean isNotItemDeleted(JSONObject jsonObject) {
        // An item counts as live when it carries no deleted facet.
        return !jsonObject.has("deleted") || jsonObject.opt("deleted") == null;
    }

    /**
     * Creates the app folder under the drive root with conflictBehavior replace, so an existing
     * item with that name is replaced. Returns the new folder's id, or null when the response is
     * empty or doesn't describe a live folder.
     */
    private String createAppFolder() throws IOException, JSONException {
        String appFolderJson = "{" +
                "\"name\":\"Project Schedule - SimpleSync\"," +
                "\"folder\": { }," +
                "\"@microsoft.graph.conflictBehavior\":\"replace\"" +
                "}";
        RequestBody folderBody =
                RequestBody.create(appFolderJson, MediaType.parse("application/json; charset=utf-8"));
        Request request =
                createRequest("https://graph.microsoft.com/v1.0/me/drive/root/children").post(folderBody).build();
        try (Response response = okClient.newCall(request).execute()) {
            throwOnResponseFailure(response);
            ResponseBody otherBody = response.body();
            if (otherBody != null) {
                String json = otherBody.string();
                JSONObject otherJsonObject = new JSONObject(json);
                if (otherJsonObject.has("folder") && isNotItemDeleted(otherJsonObject)) {
                    return otherJsonObject.getString("id");
                }
            }
        }
        return null;
    }

    @Override
    public void prepareAppFolder() {
        Request request =
                createRequest("https://graph.microsoft.com/v1.0/me/drive/root:/Project Schedule - SimpleSync")
                        .build();
        try (Response response = okClient.newCall(request).execute()) {
            // The 404 check comes before throwOnResponseFailure, which would otherwise turn the
            // missing folder into FileNotFoundException.
            if (response.code() == 404) {
                mRootFolderId = createAppFolder();
            } else {
                throwOnResponseFailure(response);
                ResponseBody body = response.body();
                // With an empty body the cached id keeps its previous value.
                if (body != null) {
                    String json = body.string();
                    JSONObject jsonObject = new JSONObject(json);
                    // An item with that name that is not a folder, or is marked deleted, is
                    // replaced by a new folder.
                    if (jsonObject.has("folder") && isNotItemDeleted(jsonObject)) {
                        mRootFolderId = jsonObject.getString("id");
                    } else {
                        mRootFolderId = createAppFolder();
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new SyncException(e);
        }
    }

    @Override
    public void clearAppFolder() {
        try {
            if (mRootFolderId == null) prepareAppFolder();
            String appRootFolder = mRootFolderId;
            if (appRootFolder != null) {
                // The cached id is cleared before the DELETE is sent, so even if the request fails
                // the next loadFolders or clearAppFolder looks the folder up again.
                mRootFolderId = null;
                Request request =
                        createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" +
                                appRootFolder).delete().build();
                try (Response response = okClient.newCall(request).execute()) {
                    throwOnResponseFailure(response);
                }
            }
        } catch (Exception e) {
            // Every failure is wrapped in a new SyncException, even one that is already a
            // SyncException from the steps above.
            throw new SyncException(e);
        }
    }

    @Override
    public CloudEntry uploadFile(File file, String fileName, UploadSyncCallback callback) {
        // A new file is an update with no existing entry, so updateFile addresses it by folder and
        // name.
        return updateFile(null, file, fileName, callback);
    }

    @Override
    public CloudEntry updateFile(CloudEntry cloudEntry, File file, String fileName,
                                 UploadSyncCallback callback) {
        String targetFolder = getCloudUploadDirId();
        if (targetFolder == null) targetFolder = mRootFolderId;
        long fileSize = file.length();
        // For example, a 3,999,999-byte file takes the single-PUT branch below, and a
        // 4,000,000-byte file takes the upload session.
        if (fileSize >= (4 * 1000 * 1000)) {
            // The session body asks Graph to replace any existing file with that name;
            // JSONObject.quote escapes the name and adds its quotes.
            String bodyJson = "{" +
                    "\"item\": {" +
                    "\"@microsoft.graph.conflictBehavior\": \"replace\"," +
                    "\"name\":" + JSONObject.quote(fileName) + "," +
                    "\"fileSize\":\"" + file.length() + "\"" +
                    "}" +
                    "}";
            RequestBody body =
                    RequestBody.create(bodyJson, MediaType.parse("application/json; charset=utf-8"));
            Request.Builder requestBuilder = cloudEntry != null ?
                    createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" + cloudEntry.getEntryId() + "/createUploadSession") :
                    createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" + targetFolder + ":/" + Uri.encode(fileName) + ":/createUploadSession");
            try (Response response =
                         okClient.newCall(requestBuilder.post(body).build()).execute()) {
                throwOnResponseFailure(response);
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String json = responseBody.string();
                    JSONObject jsonObject = new JSONObject(json);
                    // Chunks are sent to the session's uploadUrl, each with its own byte range.
                    String uploadUrl = jsonObject.getString("uploadUrl");
                    // Chunks are 327680 bytes, which is 320 × 1024.
                    byte[] buffer = new byte[327680];
                    try (InputStream is = new FileInputStream(file)) {
                        long offset = 0;
                        MSGraphEntry uploadedEntry = null;
                        boolean error = false;
                        boolean lastChunk = false;
                        // For a 5,000,000-byte file, 15 full chunks carry bytes 0 to 4,915,199,
                        // the first with Content-Range bytes 0-327679/5000000. On the 16th pass
                        // 84,800 bytes are left, so the buffer shrinks to that size and they go as
                        // the last chunk.
                        do {
                            long remaining = fileSize - offset;
                            // Using <= means that a file which is an exact multiple of the chunk
                            // size ends on a full last chunk, not on an extra empty one.
                            if (remaining <= buffer.length) {
                                buffer = new byte[(int) remaining];
                                lastChunk = true;
                            }
                            int read = is.read(buffer);
                            // A short read flags an error. The chunk is still sent, then the loop
                            // stops and the session is cancelled.
                            if (read != buffer.length) {
                                error = true;
                            }
                            RequestBody putBody =
                                    RequestBody.create(buffer, MediaType.parse("application/octet-stream"));
                            // the upload URL is pre-authenticated: it takes no Authorization header
                            Request putRequest =
                                    new Request.Builder().url(uploadUrl).put(putBody).addHeader("Content-Length", // size of a segment
                                            Integer.toString(327680)).addHeader(
                                            "Content-Range",
                                            "bytes " + offset + "-" + (offset + read - 1) + "/" + // range of segment // size of the file
                                                    fileSize).build();
                            try (Response putResponse = okClient.newCall(putRequest).execute()) {
                                throwOnResponseFailure(putResponse);
                                // Advances by the buffer length, which equals the bytes read
                                // whenever no error was flagged.
                                offset = offset + buffer.length;
                                if (lastChunk) {
                                    int code = putResponse.code();
                                    // Only the last chunk's response describes the finished item.
                                    // Codes 200 and 201 carry it, and any other code accepted by
                                    // throwOnResponseFailure counts as a failure.
                                    if (code == 200 || code == 201) {
                                        ResponseBody otherBody = putResponse.body();
                                        if (otherBody != null) {
                                            String otherJson = otherBody.string();
                                            JSONObject putJsonObject = new JSONObject(otherJson);
                                            uploadedEntry = createEntryFromJson(putJsonObject);
                                        }
                                    } else {
                                        error = true;
                                    }
                                }
                            }
                        } while (!lastChunk && !error);
                        // A flagged error sends DELETE to the upload URL to cancel the session.
                        if (error) {
                            Request deleteRequest =
                                    new Request.Builder().url(uploadUrl).delete().build();
                            try (Response deleteResponse =
                                         okClient.newCall(deleteRequest).execute()) {
                                throwOnResponseFailure(deleteResponse);
                            }
                        }
                        return uploadedEntry;
                    }
                }
            } catch (IOException | JSONException e) {
                throw new SyncException(e);
            }
        } else {
            // Both forms end in /content. The path form joins the folder id and the encoded name
            // between colons, so a space in the name becomes %20.
            String uploadUrl =
                    cloudEntry != null ?
                            "https://graph.microsoft.com/v1.0/me/drive/items/" + cloudEntry.getEntryId() + "/content" :
                            "https://graph.microsoft.com/v1.0/me/drive/items/" + targetFolder + ":/" + Uri.encode(fileName) + ":/content";
            // The body is streamed from the file when the request is sent, so the file is not read
            // into memory first.
            RequestBody putBody =
                    RequestBody.create(file, MediaType.parse("application/octet-stream"));
            // Unlike the session chunks, this request carries the bearer token.
            Request putRequest = createRequest(uploadUrl).put(putBody).build();
            try (Response putResponse = okClient.newCall(putRequest).execute()) {
                throwOnResponseFailure(putResponse);
                ResponseBody responseBody = putResponse.body();
                if (responseBody != null) {
                    String json = responseBody.string();
                    JSONObject jsonObject = new JSONObject(json);
                    return createEntryFromJson(jsonObject);
                }
            } catch (IOException | JSONException e) {
                throw new SyncException(e);
            }
        }
        // Reached when a response had no body to build an entry from.
        return null;
    }

    @Override
    public ArrayList<CloudEntry> downloadCloudEntries() {
        ArrayList<CloudEntry> entries = new ArrayList<>();

        Set<String> folders = getCloudDownloadDirIds();
        // When no download folders are configured, only the app folder is read, and its id must
        // already be cached.
        if (folders == null) {
            folders = new HashSet<>(1);
            folders.add(mRootFolderId);
        }
        boolean foldersToBeSaved = false;
        Iterator<String> it = folders.iterator();
        while (it.hasNext()) {
            String folderId = it.next();
            Request folderRequest =
                    createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" + folderId).build();
            try (Response response = okClient.newCall(folderRequest).execute()) {
                throwOnResponseFailure(response);
                ResponseBody folderResponseBody = response.body();
                if (folderResponseBody != null) {
                    String json = folderResponseBody.string();
                    JSONObject jsonObject = new JSONObject(json);
                    // Only a live folder is listed; an id that now names a deleted item or a
                    // non-folder is dropped from the set.
                    if (jsonObject.has("folder") && isNotItemDeleted(jsonObject)) {
                        folderRequest =
                                createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" + folderId +
                                        "/children").build();
                        // Follows @odata.nextLink page by page until a page has none.
                        do {
                            try (Response folderResponse =
                                         okClient.newCall(folderRequest).execute()) {
                                throwOnResponseFailure(folderResponse);
                                ResponseBody folderResponseBody2 = folderResponse.body();
                                if (folderResponseBody2 != null) {
                                    String json2 = folderResponseBody2.string();
                                    JSONObject folderJsonObject = new JSONObject(json2);
                                    JSONArray items = folderJsonObject.optJSONArray("value");
                                    if (items != null) {
                                        for (int i = 0; i < items.length(); i++) {
                                            JSONObject item = items.optJSONObject(i);
                                            if (item != null) {
                                                // Only items with a file facet are returned;
                                                // subfolders are not descended into.
                                                if (item.has("file") && isNotItemDeleted(item)) {
                                                    CloudEntry cloudEntry = createEntryFromJson(item);
                                                    entries.add(cloudEntry);
                                                }
                                            }
                                        }
                                    }
                                    if (folderJsonObject.has("@odata.nextLink")) {
                                        String nextPage = folderJsonObject.getString("@odata.nextLink");
                                        folderRequest = createRequest(nextPage).build();
                                    } else {
                                        folderRequest = null;
                                    }
                                }
                            }
                        } while (folderRequest != null);
                    } else {
                        foldersToBeSaved = true;
                        // Removal goes through the iterator, since removing from the set directly
                        // during iteration would throw ConcurrentModificationException.
                        it.remove();
                    }
                }
            } catch (IOException | JSONException e) {
                // Any failure aborts the whole listing, so pruned folder ids are not saved in that
                // case.
                throw new SyncException(e);
            }
        }
        // The pruned set is written back only when a folder id was removed.
        if (foldersToBeSaved) setCloudDownloadDirIds(folders);
        return entries;
    }

    /**
     * Copies the body into the file in 4096-byte blocks and replaces any earlier content. The
     * output stream is closed by try-with-resources. The input stream is closed only after a
     * successful copy, and the caller closes the response that owns it.
     */
    private void saveResponseBodyToFile(ResponseBody body, File where) throws IOException {
        InputStream inputStream = body.byteStream();
        try (FileOutputStream outputStream = new FileOutputStream(where)) {
            byte[] fileReader = new byte[4096];
            int read;
            while ((read = inputStream.read(fileReader)) != -1) {
                outputStream.write(fileReader, 0, read);
            }
        }
        inputStream.close();
    }

    @Override
    public void downloadFile(CloudEntry cloudEntry, File where) {
        Request request = createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" + cloudEntry.getEntryId() + "/content").build();
        try (Response response = okClient.newCall(request).execute()) {
            throwOnResponseFailure(response);
            ResponseBody body = response.body();
            if (body != null) {
                if (response.code() == 200) {
                    // got the content directly, so save it and bail
                    saveResponseBodyToFile(body, where);
                    return;
                }
                String json = body.string();
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("@microsoft.graph.downloadUrl")) {
                    Request fileRequest =
                            createRequest(jsonObject.optString("@microsoft.graph.downloadUrl"))
                                    .build();
                    try (Response other = okClient.newCall(fileRequest).execute()) {
                        throwOnResponseFailure(other);
                        other.header("Content-Length", "1");
                        ResponseBody fileBody = other.body();
                        if (fileBody != null) saveResponseBodyToFile(fileBody, where);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, unchecked ones included, is wrapped in SyncException.
            throw new SyncException(e);
        }
    }

    @Override
    public void deleteCloudFile(CloudEntry cloudEntry) {
        Request request = createRequest("https://graph.microsoft.com/v1.0/me/drive/items/" + cloudEntry.getEntryId()).delete().build();
        try (Response response = okClient.newCall(request).execute()) {
            throwOnResponseFailure(response);
        } catch (IOException e) {
            throw new SyncException(e);
        }
    }

    @Override
    public void removeAccessData() {
        // The preference key is removed first, so isOk reports false even when sign-out fails.
        // MSAL errors go to the app's silent handler instead of being thrown.
        getPrefs().edit().remove("ms_graph_account").apply();
        try {
            ISingleAccountPublicClientApplication app = getApp();
            app.signOut();
        } catch (MsalException e) {
            SiSyApp.get().handleSilentException(e);
        } catch (InterruptedException e) {
            SiSyApp.get().handleSilentException(e);
        }
    }
}
