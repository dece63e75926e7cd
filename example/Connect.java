/*
 * Opens a TLS connection to host args[0] and port args[1] using the default
 * AcceptAllSSLSocketFactory. It prints the negotiated protocol and cipher suite, then sends each
 * further argument as a line and prints one reply line for each.
 */
import com.esri.arcgis.discovery.admin.util.AcceptAllSSLSocketFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

public class Connect {
	public static void main(String[] args) throws Exception {
		try (SSLSocket socket = (SSLSocket) AcceptAllSSLSocketFactory.getDefault().createSocket(args[0], Integer.parseInt(args[1]))) {
			socket.startHandshake();
			System.out.println(socket.getSession().getProtocol() + " " + socket.getSession().getCipherSuite());
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (int i = 2; i < args.length; i++) {
				out.println(args[i]);
				// readLine blocks until a full line arrives, and prints null once the server
				// closes the connection.
				System.out.println(in.readLine());
			}
		}
	}
}
