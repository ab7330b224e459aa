/*
 * Stand-in for the Dropbox API v2 (not reachable here): the endpoints that dropbox-core-sdk
 * reaches from DropboxSync's calls, on api.dropboxapi.com and content.dropboxapi.com, answered
 * in the formats the SDK parses, from a store of files and folders kept by lower-case path.
 * Only tokens from Dropbox's sign-in stand-in are accepted.
 */
package cloudstub;

import com.dropbox.core.android.Auth;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DropboxServer extends StubServer {
	/** A file or folder of the store. */
	public static final class Entry {
		public final String pathDisplay, id;
		public final boolean folder;
		public byte[] content;
		public String rev;
		public Date modified;

		Entry(String pathDisplay, String id, boolean folder) {
			this.pathDisplay = pathDisplay;
			this.id = id;
			this.folder = folder;
		}

		public String name() {
			return pathDisplay.substring(pathDisplay.lastIndexOf('/') + 1);
		}
	}

	/** The store by lower-case path; the root "" is implied. */
	public final Map<String, Entry> entries = new TreeMap<>();
	/** Deleted items by lower-case path, with the display path they had. */
	public final Map<String, String> deleted = new HashMap<>();
	/** Entries a list_folder page holds at most. */
	public int pageSize = 2;
	private long mNext = 0x100000000L;

	private static String lower(String path) {
		return path.toLowerCase(Locale.ROOT);
	}

	private static String parent(String path) {
		return path.substring(0, Math.max(0, path.lastIndexOf('/')));
	}

	public synchronized Entry addFolder(String path) {
		final Entry existing = entries.get(lower(path));
		if (existing != null) return existing;
		if (!parent(path).isEmpty()) addFolder(parent(path));
		final Entry folder = new Entry(path, "id:f" + Long.toHexString(mNext++), true);
		entries.put(lower(path), folder);
		deleted.remove(lower(path));
		return folder;
	}

	public synchronized Entry putFile(String path, byte[] content) {
		if (!parent(path).isEmpty()) addFolder(parent(path));
		Entry file = entries.get(lower(path));
		if (file == null) {
			file = new Entry(path, "id:" + Long.toHexString(mNext++), false);
			entries.put(lower(path), file);
			deleted.remove(lower(path));
		}
		file.content = content;
		file.rev = Long.toHexString(mNext++);
		// Dropbox keeps server times to the second
		file.modified = new Date(System.currentTimeMillis() / 1000 * 1000);
		return file;
	}

	public synchronized void delete(String path) {
		for (String key : new ArrayList<>(entries.keySet())) {
			if (key.equals(lower(path)) || key.startsWith(lower(path) + "/")) {
				deleted.put(key, entries.remove(key).pathDisplay);
			}
		}
	}

	private static JSONObject metadata(Entry e) throws JSONException {
		final JSONObject json = new JSONObject().put(".tag", e.folder ? "folder" : "file").put("name", e.name())
				.put("id", e.id).put("path_lower", lower(e.pathDisplay)).put("path_display", e.pathDisplay);
		if (!e.folder) {
			// Both times are the upload time, and client_modified in the upload argument is
			// ignored, where Dropbox echoes it.
			json.put("client_modified", time(e.modified, false)).put("server_modified", time(e.modified, false))
					.put("rev", e.rev).put("size", e.content.length);
		}
		return json;
	}

	private static void error(HttpExchange ex, String summary, JSONObject error) throws JSONException {
		sendJson(ex, 409, new JSONObject().put("error_summary", summary).put("error", error));
	}

	private static JSONObject tag(String tag) throws JSONException {
		return new JSONObject().put(".tag", tag);
	}

	private static void notFound(HttpExchange ex, String kind) throws JSONException {
		error(ex, kind + "/not_found/", tag(kind).put(kind, tag("not_found")));
	}

	@Override
	protected void respond(HttpExchange ex) throws Exception {
		final String token = bearer(ex);
		if (token == null || !Auth.ISSUED.contains(token)) {
			sendJson(ex, 401, new JSONObject().put("error_summary", "invalid_access_token/")
					.put("error", tag("invalid_access_token")));
			return;
		}
		final String endpoint = ex.getRequestURI().getPath();
		final byte[] body = body(ex);
		final String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
		final JSONObject arg = new JSONObject(argHeader != null ? argHeader : body.length == 0 ? "{}"
				: new String(body, StandardCharsets.UTF_8));
		synchronized (this) {
			switch (endpoint) {
				case "/2/files/list_folder":
					listFolder(ex, arg.getString("path"), 0);
					break;
				case "/2/files/list_folder/continue": {
					final String cursor = arg.getString("cursor");
					final int split = cursor.indexOf('|');
					listFolder(ex, cursor.substring(split + 1), Integer.parseInt(cursor.substring(0, split)));
					break;
				}
				case "/2/files/get_metadata": {
					final String path = lower(arg.getString("path"));
					final Entry e = entries.get(path);
					if (e != null) sendJson(ex, 200, metadata(e));
					else if (deleted.containsKey(path) && arg.optBoolean("include_deleted")) {
						final String display = deleted.get(path);
						sendJson(ex, 200, tag("deleted").put("name", display.substring(display.lastIndexOf('/') + 1))
								.put("path_lower", path).put("path_display", display));
					} else notFound(ex, "path");
					break;
				}
				case "/2/files/upload":
					upload(ex, arg, body);
					break;
				case "/2/files/download": {
					final Entry e = entries.get(lower(arg.getString("path")));
					// A folder gets path/not_found here, where Dropbox answers path/not_file.
					if (e == null || e.folder) {
						notFound(ex, "path");
					} else {
						ex.getResponseHeaders().set("Dropbox-API-Result", metadata(e).toString());
						send(ex, 200, "application/octet-stream", e.content);
					}
					break;
				}
				case "/2/files/delete_v2": {
					final Entry e = entries.get(lower(arg.getString("path")));
					if (e == null) {
						notFound(ex, "path_lookup");
					} else {
						delete(e.pathDisplay);
						sendJson(ex, 200, new JSONObject().put("metadata", metadata(e)));
					}
					break;
				}
				case "/2/files/delete_batch": {
					final JSONArray results = new JSONArray();
					final JSONArray args = arg.getJSONArray("entries");
					for (int i = 0; i < args.length(); i++) {
						final Entry e = entries.get(lower(args.getJSONObject(i).getString("path")));
						if (e == null) {
							results.put(tag("failure").put("failure", tag("path_lookup").put("path_lookup", tag("not_found"))));
						} else {
							delete(e.pathDisplay);
							results.put(tag("success").put("metadata", metadata(e)));
						}
					}
					// The batch is always finished at once; Dropbox may instead answer with an
					// async_job_id to poll.
					sendJson(ex, 200, tag("complete").put("entries", results));
					break;
				}
				default:
					send(ex, 404, "text/plain", ("Unknown endpoint " + endpoint).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private void listFolder(HttpExchange ex, String path, int offset) throws JSONException {
		final String folder = lower(path);
		if (!folder.isEmpty() && (entries.get(folder) == null || !entries.get(folder).folder)) {
			notFound(ex, "path");
			return;
		}
		final List<Entry> children = new ArrayList<>();
		// Only direct children are collected; recursive in the argument is ignored, unlike
		// Dropbox, which then lists all descendants.
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			if (parent(e.getKey()).equals(folder)) children.add(e.getValue());
		}
		final JSONArray page = new JSONArray();
		// Pages hold pageSize entries whatever limit the request asks for, and the cursor is a
		// readable offset and path rather than an opaque string.
		final int end = Math.min(children.size(), offset + pageSize);
		for (int i = offset; i < end; i++) page.put(metadata(children.get(i)));
		sendJson(ex, 200, new JSONObject().put("entries", page).put("cursor", end + "|" + path)
				.put("has_more", end < children.size()));
	}

	private void upload(HttpExchange ex, JSONObject arg, byte[] content) throws JSONException {
		String path = arg.getString("path");
		final Object mode = arg.opt("mode");
		final String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).getString(".tag") : String.valueOf(mode);
		// Any mode but overwrite, update included, is treated as add; Dropbox checks the rev that
		// an update names.
		if (!"overwrite".equals(modeTag) && entries.containsKey(lower(path))) {
			if (!arg.optBoolean("autorename")) {
				error(ex, "path/conflict/file/", tag("path").put("reason", tag("conflict").put("conflict", tag("file")))
						.put("upload_session_id", "none"));
				return;
			}
			final int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
			String renamed = path;
			for (int n = 1; entries.containsKey(lower(renamed)); n++) {
				renamed = path.substring(0, dot) + " (" + n + ")" + path.substring(dot);
			}
			path = renamed;
		}
		sendJson(ex, 200, metadata(putFile(path, content)));
	}
}
