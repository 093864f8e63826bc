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

import java.util.Arrays;

import imserver.ConnectProxy;

/** With an HTTP proxy in the system proxy settings, the app reaches its server through a CONNECT tunnel. */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {
	private static final String[] settings = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts" };
	private ConnectProxy proxy;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		proxy = ConnectProxy.start(0);
		// What the system sets from a network's proxy settings (host, port, no bypass list).
		String[] values = { "127.0.0.1", "" + proxy.port(), "127.0.0.1", "" + proxy.port(), "" };
		for (int i = 0; i < settings.length; i++)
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
}
