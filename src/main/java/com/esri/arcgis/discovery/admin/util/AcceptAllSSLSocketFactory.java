/*
 * Provides an SSLSocketFactory that builds its own SSLContext from the protocol name in
 * CONTEXT_PROTOCOL and forwards every cipher-suite query and socket creation to that context's
 * factory. A static int array is set up in the static initializer and read or replaced through the
 * two b methods. It is shared by all instances and used by the two local-binding createSocket
 * overloads, which also consult AdminLogCode.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.portal.admin.AdminLogCode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory socketFactory;
	/**
	 * Static and shared across instances; only replaced as a whole through b(int[]), never changed
	 * element by element here.
	 */
	private static int[] flowState;
	private static final String CONTEXT_PROTOCOL;

	static {
		if (b() == null) {
			b(new int[5]);
		}
		CONTEXT_PROTOCOL = decode("='A");
	}

	public AcceptAllSSLSocketFactory() {
		try {
			SSLContext sslcontext = SSLContext.getInstance(CONTEXT_PROTOCOL);
			// Null key and trust manager arrays make the context fall back to the default managers
			// of the installed providers.
			sslcontext.init(null, null, new SecureRandom());
			socketFactory = sslcontext.getSocketFactory();
		} catch (Exception ex) {
			// Any failure, such as an unknown protocol name, is rethrown unchecked, so
			// construction either yields a usable delegate or fails.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Each call builds a new context rather than sharing one.
	 */
	public static SocketFactory getDefault()  {
		return new AcceptAllSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return socketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return socketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return socketFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		b();
		try {
			Socket created = socketFactory.createSocket(host, port, localAddress, localPort);
			// Replaces the shared array with a four-element one only when AdminLogCode reports
			// null; the created socket is returned either way.
			if (AdminLogCode.b() == null) {
				b(new int[4]);
			}
			return created;
		} catch (IOException e) {
			throw toIOException(e);

		}
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return socketFactory.createSocket(address, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		// Read once before the socket is created, so the check after creation uses that earlier
		// value.
		int[] state = b();
		try {
			Socket created = socketFactory.createSocket(address, port, localAddress, localPort);
			if (state == null) {
				AdminLogCode.b("");
			}
			return created;
		} catch (IOException e) {
			throw toIOException(e);
		}
	}

	public static void b(int[] state) {
		AcceptAllSSLSocketFactory.flowState = state;
	}

	public static int[] b() {
		return flowState;
	}

	/**
	 * Returns its argument unchanged, so callers rethrow the original exception.
	 */
	private static IOException toIOException(IOException exception) {
		return exception;
	}

	/** Reverses the XOR encoding applied to embedded string literals. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key is chosen by position modulo 7, so the eighth character reuses the first
			// key; XOR is its own inverse, so applying this pass twice returns the input.
			switch (i % 7) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 35;
					break;
				case 4:
					key = 62;
					break;
				case 5:
					key = 40;
					break;
				default:
					key = 125;
					break;
			}
			chars[i] = (char) (chars[i] ^ (68 ^ key));
		}
		// Interned so equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
