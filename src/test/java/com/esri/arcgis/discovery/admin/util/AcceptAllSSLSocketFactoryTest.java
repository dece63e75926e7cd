/*
 * Tests the factory returned by AcceptAllSSLSocketFactory.getDefault() against a TLS echo server
 * that is started once on loopback. startServer loads a PKCS12 key for the server and runs a
 * daemon thread that sends back whatever each accepted connection writes. Each test builds client
 * sockets with the factory and handshakes through echo, then checks either the echoed line or the
 * IOException that was raised.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AcceptAllSSLSocketFactoryTest {
	private static final String STORE = "src/test/resources/localhost.p12";
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static ServerSocket server;
	private static int port;
	private static SSLSocketFactory factory;

	@BeforeClass
	public static void startServer() throws Exception {
		// Points the JVM's default trust store at the same PKCS12 file. It is set before
		// getDefault is called, so any default SSL context built later reads these properties.
		System.setProperty("javax.net.ssl.trustStore", STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(STORE)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance("PKIX");
		managers.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the platform defaults. Only the key
		// managers matter here, so the server can present its certificate.
		context.init(managers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back below. The socket is bound
		// only to loopback.
		server = context.getServerSocketFactory().createServerSocket(0, 50, LOOPBACK);
		port = server.getLocalPort();
		Thread echo = new Thread(() -> {
			while (true) {
				try (Socket client = server.accept()) {
					// Copies bytes until the client closes its side. Any IOException is ignored so
					// the loop goes on to accept the next client.
					client.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException ignored) {
				}
			}
		});
		// As a daemon, the endless accept loop does not keep the JVM alive after the tests finish.
		echo.setDaemon(true);
		echo.start();
		factory = (SSLSocketFactory) AcceptAllSSLSocketFactory.getDefault();
	}

	private static String echo(Socket socket, String line) throws IOException {
		// The try-with-resources statement closes the socket that was passed in, even if the
		// handshake or read fails.
		try (socket) {
			((SSLSocket) socket).startHandshake();
			// Autoflush makes println send the line at once, so readLine gets the echo instead of
			// waiting.
			new PrintWriter(socket.getOutputStream(), true).println(line);
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	@Test
	public void defaultCipherSuitesAreSupported() {
		String[] suites = factory.getDefaultCipherSuites();
		assertTrue(suites.length > 0);
		assertTrue(Arrays.asList(factory.getSupportedCipherSuites()).containsAll(Arrays.asList(suites)));
	}

	@Test
	public void eachConnectingOverloadTalksToTheServer() throws IOException {
		assertEquals("a", echo(factory.createSocket("localhost", port), "a"));
		assertEquals("b", echo(factory.createSocket(LOOPBACK, port), "b"));
		// Local port 0 lets the system choose any free local port. Only the local address is
		// checked.
		for (Socket socket : new Socket[] {factory.createSocket("localhost", port, LOOPBACK, 0),
				factory.createSocket(LOOPBACK, port, LOOPBACK, 0)}) {
			assertEquals(LOOPBACK, socket.getLocalAddress());
			assertEquals("c", echo(socket, "c"));
		}
	}

	@Test
	public void layersOverAConnectedPlainSocket() throws IOException {
		Socket plain = new Socket(LOOPBACK, port);
		// Passing autoClose as true means closing the layered socket inside echo also closes
		// plain, which the next line confirms.
		assertEquals("d", echo(factory.createSocket(plain, "localhost", port, true), "d"));
		assertTrue(plain.isClosed());
	}

	@Test
	public void localAddressOverloadsPassOnTheConnectFailure() throws IOException {
		// Binding and then closing leaves a loopback port with no listener, so connecting to it
		// fails.
		ServerSocket gone = new ServerSocket(0, 1, LOOPBACK);
		gone.close();
		int closed = gone.getLocalPort();
		assertThrows(IOException.class, () -> factory.createSocket("localhost", closed, LOOPBACK, 0));
		assertThrows(IOException.class, () -> factory.createSocket(LOOPBACK, closed, LOOPBACK, 0));
	}
}
