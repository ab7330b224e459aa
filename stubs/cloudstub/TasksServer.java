/*
 * Stand-in for the Google Tasks API v1 (not reachable here): the endpoints that
 * google-api-services-tasks reaches from GTasksActivity and GTasksService on www.googleapis.com:
 * task lists list, insert and delete, and task inserts (with a parent) sent in a batch request
 * (multipart/mixed, answered in the batch format, in request order, each part authorized by its
 * own header). State is kept in memory; only tokens from the Google sign-in stand-in are accepted, and every request gets 403 while
 * quotaExceeded is set.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TasksServer extends StubServer {
	/** A task list with its tasks in insert order. */
	public static final class TaskList {
		public final String id, title;
		public final List<JSONObject> tasks = new ArrayList<>();

		TaskList(String id, String title) {
			this.id = id;
			this.title = title;
		}
	}

	/** The task lists by id. */
	public final Map<String, TaskList> lists = new LinkedHashMap<>();
	/** While set, every request is refused with 403, as when the daily quota is used up. */
	public volatile boolean quotaExceeded;
	/** While set, batch requests fail with 500. */
	public volatile boolean batchFails;
	/** A task insert with this title is refused with 400. */
	public volatile String refusedTitle;
	private long mNext = 1;

	private static JSONObject error(int code, String reason, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
				.put("errors", new JSONArray().put(new JSONObject().put("domain", "usageLimits").put("reason", reason)
						.put("message", message))));
	}

	private static JSONObject json(TaskList list) throws JSONException {
		return new JSONObject().put("kind", "tasks#taskList").put("id", list.id).put("title", list.title)
				.put("updated", time(new Date(), true));
	}

	private static boolean accepted(String token) {
		return token != null && ShadowGoogleAuthUtil.ISSUED.containsKey(token);
	}

	@Override
	protected void respond(HttpExchange ex) throws Exception {
		final boolean batch = "/batch/tasks/v1".equals(ex.getRequestURI().getPath());
		// a batch is authorized part by part
		if (!batch && !accepted(bearer(ex))) {
			sendJson(ex, 401, error(401, "authError", "Invalid Credentials"));
			return;
		}
		if (quotaExceeded) {
			sendJson(ex, 403, error(403, "quotaExceeded", "Quota Exceeded"));
			return;
		}
		final byte[] body = body(ex);
		synchronized (this) {
			if (batch) {
				batch(ex, new String(body, StandardCharsets.ISO_8859_1));
				return;
			}
			final Object[] answer = call(ex.getRequestMethod(), ex.getRequestURI(), new String(body, StandardCharsets.UTF_8));
			if (answer[1] == null) send(ex, (Integer) answer[0], null, new byte[0]);
			else sendJson(ex, (Integer) answer[0], answer[1]);
		}
	}

	/** Answers one call: status code and JSON (or null). */
	private Object[] call(String method, URI uri, String body) throws JSONException {
		final String path = uri.getPath();
		if (path.equals("/tasks/v1/users/@me/lists") && "GET".equals(method)) {
			final JSONArray items = new JSONArray();
			for (TaskList list : lists.values()) items.put(json(list));
			return new Object[]{200, new JSONObject().put("kind", "tasks#taskLists").put("items", items)};
		}
		if (path.equals("/tasks/v1/users/@me/lists") && "POST".equals(method)) {
			final TaskList list = new TaskList("tl" + mNext++, new JSONObject(body).getString("title"));
			lists.put(list.id, list);
			return new Object[]{200, json(list)};
		}
		if (path.startsWith("/tasks/v1/users/@me/lists/") && "DELETE".equals(method)) {
			return lists.remove(path.substring("/tasks/v1/users/@me/lists/".length())) == null
					? new Object[]{404, error(404, "notFound", "Not Found")} : new Object[]{204, null};
		}
		if (path.startsWith("/tasks/v1/lists/") && path.endsWith("/tasks") && "POST".equals(method)) {
			final TaskList list = lists.get(path.substring("/tasks/v1/lists/".length(), path.length() - "/tasks".length()));
			if (list == null) return new Object[]{404, error(404, "notFound", "Not Found")};
			if (new JSONObject(body).optString("title").equals(refusedTitle)) return new Object[]{400, error(400, "invalid", "Invalid Value")};
			final JSONObject task = new JSONObject(body).put("kind", "tasks#task").put("id", "t" + mNext++)
					.put("updated", time(new Date(), true));
			final String query = uri.getRawQuery();
			if (query != null && query.startsWith("parent=")) {
				task.put("parent", URLDecoder.decode(query.substring("parent=".length()), StandardCharsets.UTF_8));
			}
			list.tasks.add(task);
			return new Object[]{200, task};
		}
		return new Object[]{404, error(404, "notFound", "Unknown " + method + " " + path)};
	}

	/** Runs each part of a multipart/mixed batch and answers them in order. */
	private void batch(HttpExchange ex, String body) throws Exception {
		if (batchFails) {
			sendJson(ex, 500, error(500, "backendError", "Backend Error"));
			return;
		}
		final String type = ex.getRequestHeaders().getFirst("Content-Type");
		final String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		final StringBuilder out = new StringBuilder();
		int id = 1;
		for (String part : body.split(Pattern.quote(boundary))) {
			final int inner = part.indexOf("\r\n\r\n");
			if (inner < 0) continue;
			final String request = part.substring(inner + 4);
			final String requestLine = request.substring(0, request.indexOf("\r\n"));
			final int content = request.indexOf("\r\n\r\n");
			final String json = new String(request.substring(content + 4).trim().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			final String[] words = requestLine.split(" ");
			final Matcher auth = Pattern.compile("(?im)^authorization: Bearer (\\S+)$").matcher(request.substring(0, content));
			final Object[] answer = auth.find() && accepted(auth.group(1)) ? call(words[0], URI.create(words[1]), json)
					: new Object[]{401, error(401, "authError", "Invalid Credentials")};
			final byte[] answerBody = answer[1] == null ? new byte[0] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
			out.append(boundary).append("\r\nContent-Type: application/http\r\nContent-ID: response-").append(id++)
					.append("\r\n\r\nHTTP/1.1 ").append(answer[0]).append(" OK\r\nContent-Type: application/json; charset=UTF-8\r\n")
					.append("Content-Length: ").append(answerBody.length).append("\r\n\r\n")
					.append(new String(answerBody, StandardCharsets.ISO_8859_1)).append("\r\n");
		}
		out.append(boundary).append("--\r\n");
		send(ex, 200, "multipart/mixed; boundary=" + boundary.substring(2), out.toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
