package de.ixsatro.tt.host;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

/**
 * Sends the https requests that libraries open through java.net.URL (the Dropbox SDK, with its own
 * certificate pinning and no proxy, and google-http-client) to a stand-in server on loopback, as
 * plain http. A JVM takes one URLStreamHandlerFactory, and Robolectric's sandboxes don't share
 * statics, so the ports live in system properties. Other hosts are unknown, as nothing here
 * reaches the internet.
 */
public final class CloudRedirect {
	private CloudRedirect() {
	}

	public static synchronized void to(int port, String... hosts) {
		for (String host : hosts) System.setProperty("cloudstub.port." + host, Integer.toString(port));
		if (System.getProperty("cloudstub.redirect") == null) {
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
			System.setProperty("cloudstub.redirect", "installed");
		}
	}

	private static final class Handler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return openConnection(url, Proxy.NO_PROXY);
		}

		@Override
		protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
			final String port = System.getProperty("cloudstub.port." + url.getHost());
			if (port == null) throw new UnknownHostException(url.getHost());
			return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection(Proxy.NO_PROXY);
		}
	}
}
