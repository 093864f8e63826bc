package com.brariro.intelliim.testing;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The host's part, installed by App.prepare (the start and the tests). The app fetches photos (ImageDownloader, ContactImageDownloader) with
 * URL.openConnection from https://<server host>/file/..., port 443, trusting the platform's CAs.
 * The server stand-in serves those files on its own port with a self-signed certificate, so
 * install() gives HttpsURLConnection a socket factory that connects 127.0.0.1:443 to the
 * stand-in's port and trusts the stand-in's certificate.
 */
public final class ServerFiles {
	private ServerFiles() {
	}

	public static void install() throws Exception {
		final int port = TestServer.get().port();
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		trust.setCertificateEntry("imserver", TestServer.get().certificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		final SSLSocketFactory tls = context.getSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
			@Override
			public Socket createSocket() {
				return new Socket() {
					@Override
					public void connect(SocketAddress to, int timeout) throws IOException {
						InetSocketAddress a = (InetSocketAddress) to;
						boolean local = a.getAddress() != null && a.getAddress().isLoopbackAddress();
						super.connect(local && a.getPort() == 443 ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port) : to, timeout);
					}
				};
			}

			@Override
			public Socket createSocket(Socket s, String host, int p, boolean autoClose) throws IOException {
				return tls.createSocket(s, host, p, autoClose);
			}

			@Override
			public Socket createSocket(String host, int p) throws IOException {
				return tls.createSocket(host, p);
			}

			@Override
			public Socket createSocket(String host, int p, InetAddress localHost, int localPort) throws IOException {
				return tls.createSocket(host, p, localHost, localPort);
			}

			@Override
			public Socket createSocket(InetAddress host, int p) throws IOException {
				return tls.createSocket(host, p);
			}

			@Override
			public Socket createSocket(InetAddress address, int p, InetAddress localAddress, int localPort) throws IOException {
				return tls.createSocket(address, p, localAddress, localPort);
			}

			@Override
			public String[] getDefaultCipherSuites() {
				return tls.getDefaultCipherSuites();
			}

			@Override
			public String[] getSupportedCipherSuites() {
				return tls.getSupportedCipherSuites();
			}
		});
	}
}
