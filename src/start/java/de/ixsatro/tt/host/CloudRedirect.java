package de.ixsatro.tt.host;

import cloudstub.GraphServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Sends the https requests that libraries open through java.net.URL (the Dropbox SDK, with its own
 * certificate pinning and no proxy, and google-http-client) to a stand-in server on loopback, as
 * plain http. A JVM takes one URLStreamHandlerFactory, and Robolectric's sandboxes don't share
 * statics, so the ports live in system properties. A host may be given with its first path
 * segment ("www.googleapis.com/tasks"). Other hosts are unknown, as nothing here reaches the
 * internet.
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

	/**
	 * Starts the Graph stand-in with a certificate for the hosts, signed by this JVM's test CA,
	 * which the default trust store trusts, and sends those hosts to it as an HTTP proxy: okhttp
	 * asks the default ProxySelector when a client is built and tunnels TLS through CONNECT.
	 */
	public static synchronized int tunnel(GraphServer server, String... hosts) throws Exception {
		final HeldCertificate ca = testCa();
		final HeldCertificate.Builder certificate = new HeldCertificate.Builder().signedBy(ca);
		for (String host : hosts) certificate.addSubjectAlternativeName(host);
		final int port = server.start(new HandshakeCertificates.Builder()
				.heldCertificate(certificate.build(), ca.certificate()).build().sslSocketFactory());
		for (String host : hosts) System.setProperty("cloudstub.tunnel." + host, Integer.toString(port));
		if (!(ProxySelector.getDefault() instanceof TunnelSelector)
				&& System.getProperty("cloudstub.tunnel") == null) {
			ProxySelector.setDefault(new TunnelSelector());
			System.setProperty("cloudstub.tunnel", "installed");
		}
		return port;
	}

	/**
	 * One CA for the JVM, kept as PEM in a system property, since the default SSL context reads
	 * the trust store once.
	 */
	private static HeldCertificate testCa() throws Exception {
		final String pem = System.getProperty("cloudstub.ca");
		if (pem != null) return HeldCertificate.decode(pem);
		final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("cloudstub test CA").build();
		final KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("cloudstub", ca.certificate());
		final File file = File.createTempFile("cloudstub-ca", ".p12");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, "cloudstub".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", "cloudstub");
		System.setProperty("cloudstub.ca", ca.certificatePem() + ca.privateKeyPkcs8Pem());
		return ca;
	}

	private static final class TunnelSelector extends ProxySelector {
		@Override
		public List<Proxy> select(URI uri) {
			final String port = uri.getHost() == null ? null : System.getProperty("cloudstub.tunnel." + uri.getHost());
			return Collections.singletonList(port == null ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.parseInt(port))));
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	}

	private static final class Handler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return openConnection(url, Proxy.NO_PROXY);
		}

		@Override
		protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
			// a host's first path segment may have a server of its own
			final String segment = url.getPath().replaceFirst("^/([^/]*).*", "$1");
			String port = System.getProperty("cloudstub.port." + url.getHost() + "/" + segment);
			if (port == null) port = System.getProperty("cloudstub.port." + url.getHost());
			if (port == null) throw new UnknownHostException(url.getHost());
			return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection(Proxy.NO_PROXY);
		}
	}
}
