package com.brariro.intelliim.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;

import imserver.ConnectProxy;

/**
 * With an HTTP proxy in the system proxy settings, the app reaches its server through a CONNECT tunnel;
 * with a SOCKS proxy where nothing listens, it reaches it directly.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {
	private static final String[] settings = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts", "socksProxyHost", "socksProxyPort" };
	private ConnectProxy proxy;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		proxy = ConnectProxy.start(0);
		// What the system sets from a network's proxy settings (host, port, no bypass list).
		String[] values = { "127.0.0.1", "" + proxy.port(), "127.0.0.1", "" + proxy.port(), "" };
		for (int i = 0; i < values.length; i++)
			System.setProperty(settings[i], values[i]);
	}

	@After
	public void noProxy() {
		for (String s : settings)
			System.clearProperty(s);
		proxy.close();
	}

	@Test
	public void connectsThroughHttpProxy() throws Exception {
		TestServer.get().dropConnections();
		App.launch();
		assertTrue(App.await(() -> SocketConnection.isActive() && String.valueOf(SocketConnection.getStatusMessage()).contains("via proxy"), 20000));
		assertEquals(Arrays.asList("127.0.0.1:" + TestServer.get().port()), proxy.targets);
	}

	/** A SOCKS proxy where nothing listens (a closed port): the app gives up on it and connects directly. */
	@Test
	public void connectsDirectlyWhenTheSocksProxyRefuses() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.clearProperty("https.proxyHost");
		System.setProperty("socksProxyHost", "127.0.0.1");
		System.setProperty("socksProxyPort", "" + closed);
		App.launch();
		assertTrue(App.addAccount("alice@example.com", "alice-pw1") != 0);
	}
}
