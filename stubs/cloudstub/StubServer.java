/*
 * Base of the cloud API stand-in servers (the clouds are not reachable here): an HTTP server on
 * loopback that answers the endpoints the app's client libraries reach, with their real request
 * and answer formats, from a store kept in memory. Tests and the start seed and read the store.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public abstract class StubServer {
	private HttpServer mServer;

	/** Starts on a free loopback port and returns it. */
	public synchronized int start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			try {
				respond(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public synchronized void stop() {
		if (mServer != null) mServer.stop(0);
	}

	/** Answers one request. */
	protected abstract void respond(HttpExchange exchange) throws Exception;

	/** The bearer token of the request, or null. */
	protected static String bearer(HttpExchange exchange) {
		final String auth = exchange.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
	}

	protected static byte[] body(HttpExchange exchange) throws IOException {
		final boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
		try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	protected static void send(HttpExchange exchange, int code, String contentType, byte[] body) {
		try {
			if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (IOException ignored) {
			// the client went away
		}
	}

	protected static void sendJson(HttpExchange exchange, int code, Object json) {
		send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** RFC 3339 time in UTC, with or without milliseconds. */
	protected static String time(Date date, boolean millis) {
		final SimpleDateFormat format = new SimpleDateFormat(millis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
				: "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
