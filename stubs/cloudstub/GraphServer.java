/*
 * Stand-in for Microsoft Graph v1.0 and the user's OneDrive (not reachable here): the calls that
 * MSGraphLoginActivity and MSGraphSync make to graph.microsoft.com, answered over TLS by a
 * MockWebServer that okhttp reaches through a CONNECT tunnel, with real JSON items from a store
 * kept in memory. Deleted items stay in the recycle bin with a "deleted" facet. Only tokens from
 * the MSAL stand-in are accepted, but for upload-session URLs, which are pre-authenticated.
 */
package cloudstub;

import com.microsoft.identity.client.PublicClientApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphServer extends Dispatcher {
	public static final String ROOT = "root01";
	/** The Graph id of the test account. */
	public static final String ACCOUNT_ID = "a1b2c3d4e5f60718";
	private static final String BASE = "https://graph.microsoft.com/v1.0";
	private static final Pattern BY_PATH = Pattern.compile("/v1\\.0/me/drive/items/([^/:]+):/(.+):/(content|createUploadSession)");
	private static final Pattern BY_ID = Pattern.compile("/v1\\.0/me/drive/items/([^/:]+)(/children|/content|/createUploadSession)?");

	/** A file or folder of the drive. */
	public static final class Item {
		public final String id;
		public String name, parentId;
		public final boolean folder;
		public byte[] content;
		public Date modified = new Date();
		public boolean deleted;

		Item(String id, String name, String parentId, boolean folder) {
			this.id = id;
			this.name = name;
			this.parentId = parentId;
			this.folder = folder;
		}
	}

	/** An upload session: the target and the bytes received so far. */
	private static final class Session {
		final String parentId, name, itemId;
		final Buffer received = new Buffer();

		Session(String parentId, String name, String itemId) {
			this.parentId = parentId;
			this.name = name;
			this.itemId = itemId;
		}
	}

	/** The drive by id; the root ROOT is implied. */
	public final Map<String, Item> items = new LinkedHashMap<>();
	/** Entries a children page holds at most. */
	public int pageSize = 2;
	/** The Content-Range of every chunk received, in order. */
	public final List<String> chunkRanges = new ArrayList<>();
	private final Map<String, Session> mSessions = new HashMap<>();
	private final MockWebServer mServer = new MockWebServer();
	private long mNext = 1;

	/** Starts on loopback, answering TLS with the given socket factory behind a CONNECT tunnel. */
	public int start(SSLSocketFactory sslSocketFactory) throws IOException {
		mServer.useHttps(sslSocketFactory, true);
		mServer.setDispatcher(this);
		mServer.start(InetAddress.getLoopbackAddress(), 0);
		return mServer.getPort();
	}

	public void stop() throws IOException {
		mServer.shutdown();
	}

	public synchronized Item add(String name, String parentId, boolean folder, byte[] content) {
		final Item item = new Item("it" + mNext++, name, parentId == null ? ROOT : parentId, folder);
		item.content = content;
		items.put(item.id, item);
		return item;
	}

	public synchronized List<Item> children(String parentId) {
		final List<Item> result = new ArrayList<>();
		for (Item item : items.values()) if (!item.deleted && item.parentId.equals(parentId)) result.add(item);
		return result;
	}

	private Item child(String parentId, String name) {
		for (Item item : children(parentId)) if (item.name.equalsIgnoreCase(name)) return item;
		return null;
	}

	private void delete(Item item) {
		for (Item child : children(item.id)) delete(child);
		item.deleted = true;
	}

	private static JSONObject json(Item item) throws JSONException {
		final JSONObject json = new JSONObject().put("id", item.id).put("name", item.name)
				.put("lastModifiedDateTime", StubServer.time(item.modified, item.modified.getTime() % 1000 != 0))
				.put("parentReference", new JSONObject().put("id", item.parentId).put("driveId", "d1"));
		// childCount is always 0 here, where Graph gives the folder's actual count.
		if (item.folder) json.put("folder", new JSONObject().put("childCount", 0));
		else json.put("file", new JSONObject().put("mimeType", "application/octet-stream")).put("size", item.content.length);
		if (item.deleted) json.put("deleted", new JSONObject().put("state", "deleted"));
		return json;
	}

	private static MockResponse json(int code, Object body) {
		return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
	}

	private static MockResponse error(int code, String errorCode, String message) throws JSONException {
		return json(code, new JSONObject().put("error", new JSONObject().put("code", errorCode).put("message", message)));
	}

	private static MockResponse notFound() throws JSONException {
		return error(404, "itemNotFound", "The resource could not be found.");
	}

	/** Opens each connection's tunnel and then TLS. */
	@Override
	public MockResponse peek() {
		return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		try {
			if ("CONNECT".equals(request.getMethod())) return new MockResponse();
			final String auth = request.getHeader("Authorization");
			// an upload session's URL is pre-authenticated and refuses an Authorization header
			if (request.getRequestUrl().encodedPath().startsWith("/v1.0/uploads/") ? auth != null
					: auth == null || !PublicClientApplication.ISSUED.contains(auth.substring("Bearer ".length()))) {
				return error(401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
			}
			return respond(request.getMethod(), URLDecoder.decode(request.getRequestUrl().encodedPath(), StandardCharsets.UTF_8),
					request.getRequestUrl().queryParameter("$skiptoken"), request);
		} catch (Exception e) {
			return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
		}
	}

	private MockResponse respond(String method, String path, String skip, RecordedRequest request) throws Exception {
		if (path.equals("/v1.0/me")) return json(200, new JSONObject().put("id", ACCOUNT_ID).put("userPrincipalName", PublicClientApplication.TEST_ACCOUNT));
		if (path.startsWith("/v1.0/me/drive/root:/")) {
			// The rest of the path is matched as one name directly under the root, so nested paths
			// such as a/b are not walked as Graph walks them.
			final Item item = child(ROOT, path.substring("/v1.0/me/drive/root:/".length()));
			return item == null ? notFound() : json(200, json(item));
		}
		if (path.equals("/v1.0/me/drive/root/children") && "POST".equals(method)) {
			final JSONObject body = new JSONObject(request.getBody().readUtf8());
			final Item existing = child(ROOT, body.getString("name"));
			if (existing != null) delete(existing);
			return json(201, json(add(body.getString("name"), ROOT, body.has("folder"), body.has("folder") ? null : new byte[0])));
		}
		if (path.startsWith("/v1.0/uploads/")) return uploadChunk(method, path.substring("/v1.0/uploads/".length()), request);
		Matcher m = BY_PATH.matcher(path);
		if (m.matches()) {
			final Item parent = items.get(m.group(1));
			if (parent == null || parent.deleted || !parent.folder) return notFound();
			if ("content".equals(m.group(3))) return json(201, json(putContent(m.group(1), m.group(2), null, request.getBody().readByteArray())));
			return startSession(m.group(1), m.group(2), null);
		}
		m = BY_ID.matcher(path);
		if (!m.matches()) return error(400, "invalidRequest", "Unknown request " + method + " " + path);
		final Item item = items.get(m.group(1));
		if (item == null) return notFound();
		final String part = m.group(2) == null ? "" : m.group(2);
		switch (method + " " + part) {
			case "GET ":
				return json(200, json(item));
			case "DELETE ":
				if (item.deleted) return notFound();
				delete(item);
				return new MockResponse().setResponseCode(204);
			case "GET /children": {
				final List<Item> children = children(item.id);
				// The skiptoken is a plain offset and $top is ignored; Graph's tokens are opaque.
				final int from = skip == null ? 0 : Integer.parseInt(skip);
				final int to = Math.min(children.size(), from + pageSize);
				final JSONArray value = new JSONArray();
				for (int i = from; i < to; i++) value.put(json(children.get(i)));
				final JSONObject page = new JSONObject().put("value", value);
				if (to < children.size()) page.put("@odata.nextLink", BASE + "/me/drive/items/" + item.id + "/children?$skiptoken=" + to);
				return json(200, page);
			}
			case "GET /content":
				return item.deleted || item.folder ? notFound() : new MockResponse().setBody(new Buffer().write(item.content));
			case "PUT /content":
				if (item.deleted) return notFound();
				return json(200, json(putContent(item.parentId, item.name, item, request.getBody().readByteArray())));
			case "POST /createUploadSession":
				return item.deleted ? notFound() : startSession(item.parentId, item.name, item.id);
			default:
				return error(405, "invalidRequest", "Unsupported " + method + " " + path);
		}
	}

	private Item putContent(String parentId, String name, Item item, byte[] content) {
		if (item == null) item = child(parentId, name);
		if (item == null) item = add(name, parentId, false, content);
		item.content = content;
		item.modified = new Date(Math.max(System.currentTimeMillis(), item.modified.getTime() + 1));
		return item;
	}

	private MockResponse startSession(String parentId, String name, String itemId) throws JSONException {
		final String id = "s" + mNext++;
		mSessions.put(id, new Session(parentId, name, itemId));
		return json(200, new JSONObject().put("uploadUrl", BASE + "/uploads/" + id)
				.put("expirationDateTime", StubServer.time(new Date(System.currentTimeMillis() + 3600000), true)));
	}

	private MockResponse uploadChunk(String method, String id, RecordedRequest request) throws JSONException {
		final Session session = mSessions.get(id);
		if (session == null) return notFound();
		if ("DELETE".equals(method)) {
			mSessions.remove(id);
			return new MockResponse().setResponseCode(204);
		}
		final String range = request.getHeader("Content-Range");
		final Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range == null ? "" : range);
		final byte[] chunk = request.getBody().readByteArray();
		// Any chunk size is accepted; Graph asks that every chunk but the last be a multiple of
		// 320 KiB.
		if (!m.matches() || Long.parseLong(m.group(1)) != session.received.size()
				|| Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != chunk.length) {
			return error(416, "invalidRange", "Expected bytes from " + session.received.size());
		}
		chunkRanges.add(range);
		session.received.write(chunk);
		final long total = Long.parseLong(m.group(3));
		if (session.received.size() < total) {
			return json(202, new JSONObject().put("nextExpectedRanges", new JSONArray().put(session.received.size() + "-")));
		}
		mSessions.remove(id);
		final Item item = putContent(session.parentId, session.name,
				session.itemId == null ? null : items.get(session.itemId), session.received.readByteArray());
		return json(session.itemId == null ? 201 : 200, json(item));
	}
}
