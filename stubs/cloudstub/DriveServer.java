/*
 * Stand-in for the Google Drive API v3 (not reachable here): the endpoints that
 * google-api-services-drive reaches from GoogleDriveSync's calls on www.googleapis.com: files
 * list with the q forms the app builds and its fields, create of a folder, create and update of
 * a file's content through a resumable upload, get of metadata and of content (alt=media), and
 * delete. Real JSON from a store kept in memory; only tokens from the Google sign-in stand-in
 * are accepted. A request lists only what its account made and what a test added, on one page.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriveServer extends StubServer {
	public static final String FOLDER = "application/vnd.google-apps.folder";
	public static final String ROOT = "root0";
	private static final Pattern CLAUSE = Pattern.compile(
			"\\s*(?:'([^']*)' in parents|(mimeType|name|trashed)\\s*(=|!=)\\s*'?([^']*?)'?)\\s*");

	/** A file or folder of the store. */
	public static final class Item {
		public final String id;
		public String name, mimeType;
		public List<String> parents;
		public byte[] content;
		/** The account whose request made it; null for what a test added. */
		public String owner;
		public Date modified = new Date();
		public boolean trashed;

		Item(String id, String name, String mimeType, List<String> parents) {
			this.id = id;
			this.name = name;
			this.mimeType = mimeType;
			this.parents = parents;
		}
	}

	/** The store by id; the root folder ROOT is implied. */
	public final Map<String, Item> items = new LinkedHashMap<>();
	private final Map<String, String[]> mSessions = new HashMap<>();
	private long mNext = 1;
	private String mAccount;

	public synchronized Item add(String name, String mimeType, String parent, byte[] content) {
		final Item item = new Item("gd" + mNext++ + "x", name, mimeType,
				new ArrayList<>(Collections.singletonList(parent == null ? ROOT : parent)));
		item.content = content;
		item.owner = mAccount;
		items.put(item.id, item);
		return item;
	}

	public synchronized List<Item> children(String parent) {
		final List<Item> result = new ArrayList<>();
		for (Item item : items.values()) if (item.parents.contains(parent)) result.add(item);
		return result;
	}

	private synchronized void delete(String id) {
		for (Item child : children(id)) delete(child.id);
		items.remove(id);
	}

	private static JSONObject json(Item item, String fields) throws JSONException {
		final Set<String> wanted = fields == null ? new HashSet<>(Arrays.asList("kind", "id", "name", "mimeType"))
				: new HashSet<>(Arrays.asList(fields.split("\\s*,\\s*")));
		final JSONObject all = new JSONObject().put("kind", "drive#file").put("id", item.id).put("name", item.name)
				.put("mimeType", item.mimeType).put("parents", new JSONArray(item.parents))
				.put("modifiedTime", time(item.modified, true)).put("trashed", item.trashed);
		if (item.content != null) all.put("size", Integer.toString(item.content.length));
		final JSONObject result = new JSONObject();
		for (String key : wanted) if (all.has(key) || "*".equals(key)) {
			if ("*".equals(key)) return all;
			result.put(key, all.get(key));
		}
		return result;
	}

	private static void error(HttpExchange ex, int code, String reason, String message) throws JSONException {
		sendJson(ex, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
				.put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason)
						.put("message", message)))));
	}

	private static Map<String, String> query(HttpExchange ex) {
		final Map<String, String> params = new HashMap<>();
		final String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static boolean matches(Item item, String q) {
		if (q == null) return true;
		// Only clauses joined by " and " on parents, mimeType, name or trashed with = or != are
		// understood, and any other form throws; the real query language also has or, not,
		// contains and more fields.
		for (String clause : q.split(" and ")) {
			final Matcher m = CLAUSE.matcher(clause);
			if (!m.matches()) throw new IllegalArgumentException("Invalid query: " + clause);
			final boolean ok;
			if (m.group(1) != null) ok = item.parents.contains(m.group(1));
			else {
				final String value = "mimeType".equals(m.group(2)) ? item.mimeType
						: "name".equals(m.group(2)) ? item.name : Boolean.toString(item.trashed);
				ok = value.equals(m.group(4)) == "=".equals(m.group(3));
			}
			if (!ok) return false;
		}
		return true;
	}

	@Override
	protected void respond(HttpExchange ex) throws Exception {
		final String token = bearer(ex);
		if (token == null || !ShadowGoogleAuthUtil.ISSUED.containsKey(token)) {
			error(ex, 401, "authError", "Invalid Credentials");
			return;
		}
		final Map<String, String> params = query(ex);
		final String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		final String method = override != null ? override : ex.getRequestMethod();
		final String path = ex.getRequestURI().getPath();
		final byte[] body = body(ex);
		synchronized (this) {
			mAccount = ShadowGoogleAuthUtil.ISSUED.get(token);
			try {
				handle(ex, params, method, path, body);
			} finally {
				mAccount = null;
			}
		}
	}

	private void handle(HttpExchange ex, Map<String, String> params, String method, String path, byte[] body) throws Exception {
		if (path.equals("/upload/drive/v3/files") && params.containsKey("upload_id")) {
			finishUpload(ex, params.get("upload_id"), body);
		} else if (path.startsWith("/upload/drive/v3/files")) {
			// Only resumable uploads are taken; the real API also accepts uploadType media and
			// multipart.
			if (!"resumable".equals(params.get("uploadType"))) {
				error(ex, 400, "badRequest", "Unsupported upload type");
				return;
			}
			final String id = path.length() > "/upload/drive/v3/files/".length()
					? path.substring("/upload/drive/v3/files/".length()) : null;
			if (id != null && !items.containsKey(id)) {
				error(ex, 404, "notFound", "File not found: " + id + ".");
				return;
			}
			final String uploadId = "up" + mNext++;
			mSessions.put(uploadId, new String[]{id, new String(body, StandardCharsets.UTF_8), params.get("fields")});
			ex.getResponseHeaders().set("Location",
					"https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
			send(ex, 200, null, new byte[0]);
		} else if (path.equals("/drive/v3/files") && "GET".equals(method)) {
			String fields = params.get("fields");
			// Only a leading nextPageToken and a files(...) or files/ wrapper are stripped from
			// the field mask, where the real API parses any mask.
			if (fields != null) fields = fields.replaceFirst("^nextPageToken,", "").replaceFirst("^files\\((.*)\\)$", "$1").replaceFirst("^files/", "");
			final JSONArray files = new JSONArray();
			for (Item item : items.values()) {
				if ((item.owner == null || item.owner.equals(mAccount)) && matches(item, params.get("q"))) files.put(json(item, fields));
			}
			// Every match comes back on one page with no nextPageToken, and pageSize is ignored;
			// the real API splits long lists into pages.
			sendJson(ex, 200, new JSONObject().put("files", files));
		} else if (path.equals("/drive/v3/files") && "POST".equals(method)) {
			final JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
			final JSONArray parents = meta.optJSONArray("parents");
			sendJson(ex, 200, json(add(meta.getString("name"), meta.optString("mimeType", "application/octet-stream"),
					parents == null ? null : parents.getString(0), null), params.get("fields")));
		} else if (path.startsWith("/drive/v3/files/")) {
			final Item item = items.get(path.substring("/drive/v3/files/".length()));
			if (item == null) {
				error(ex, 404, "notFound", "File not found: " + path.substring(16) + ".");
			} else if ("DELETE".equals(method)) {
				delete(item.id);
				send(ex, 204, null, new byte[0]);
			} else if ("media".equals(params.get("alt"))) {
				send(ex, 200, item.mimeType, item.content == null ? new byte[0] : item.content);
			} else {
				sendJson(ex, 200, json(item, params.get("fields")));
			}
		} else {
			error(ex, 404, "notFound", "Unknown endpoint " + method + " " + path);
		}
	}

	/**
	 * One request with the whole content ends the session and Content-Range is not read; the real
	 * API also takes the content in several chunks, answering 308 until the last.
	 */
	private void finishUpload(HttpExchange ex, String uploadId, byte[] content) throws JSONException {
		final String[] session = mSessions.remove(uploadId);
		if (session == null) {
			error(ex, 404, "notFound", "Upload session not found");
			return;
		}
		final JSONObject meta = new JSONObject(session[1].isEmpty() ? "{}" : session[1]);
		Item item;
		if (session[0] == null) {
			final JSONArray parents = meta.optJSONArray("parents");
			item = add(meta.optString("name", "Untitled"), meta.optString("mimeType", "application/octet-stream"),
					parents == null ? null : parents.getString(0), content);
		} else {
			item = items.get(session[0]);
			if (meta.has("name")) item.name = meta.getString("name");
			item.content = content;
			item.modified = new Date(Math.max(System.currentTimeMillis(), item.modified.getTime() + 1));
		}
		sendJson(ex, 200, json(item, session[2]));
	}
}
