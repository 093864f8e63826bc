// Stand-in for an HTTP proxy host, for running and testing on this machine: plain HTTP on 127.0.0.1
// that answers CONNECT host:port with 200 and then relays bytes both ways; any other request gets 405.
//
// In-process: ConnectProxy p = ConnectProxy.start(0); ... p.port() ... p.targets ... p.close();
package imserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves a local CONNECT-only proxy: each accepted client gets its own daemon thread, which reads
 * the request head and, for CONNECT, opens the target socket and relays bytes both ways on two
 * threads. Unlike a general HTTP proxy, any other method gets 405.
 */
public final class ConnectProxy implements Closeable {
	/** The host:port of each CONNECT, in order. */
	public final List<String> targets = new CopyOnWriteArrayList<>();
	private final ServerSocket listener;

	private ConnectProxy(int port) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!listener.isClosed()) {
				try {
					Socket s = listener.accept();
					daemon(() -> tunnel(s));
				} catch (IOException e) { }
			}
		});
	}

	public static ConnectProxy start(int port) throws IOException {
		return new ConnectProxy(port);
	}

	public int port() {
		return listener.getLocalPort();
	}

	@Override
	public void close() {
		try { listener.close(); } catch (IOException e) { }
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "connect-proxy");
		t.setDaemon(true);
		t.start();
	}

	private void tunnel(Socket client) {
		try {
			OutputStream out = client.getOutputStream();
			List<String> head = new ArrayList<>();
			if (Codec.readHttp("", new DataInputStream(client.getInputStream()), head) == null) { client.close(); return; }
			String[] request = head.get(0).split(" ");
			if (request.length < 2 || !request[0].equals("CONNECT")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				client.close();
				return;
			}
			int colon = request[1].lastIndexOf(':');
			// If the target cannot be reached, the client is closed without any status line, and
			// the target is not added to targets.
			Socket server = new Socket(request[1].substring(0, colon).replace("[", "").replace("]", ""), Integer.parseInt(request[1].substring(colon + 1)));
			targets.add(request[1]);
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			daemon(() -> relay(server, client));
			relay(client, server);
		} catch (IOException | RuntimeException e) {
			try { client.close(); } catch (IOException x) { }
		}
	}

	private static void relay(Socket from, Socket to) {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(buffer)) >= 0; ) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// either side ended
		} finally {
			try { from.close(); } catch (IOException e) { }
			try { to.close(); } catch (IOException e) { }
		}
	}
}
