package com.brariro.intelliim.testing;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRestrictionsManager;

import java.io.IOException;

import imserver.ImServer;

/**
 * Test helper. Starts the stand-in IM server once (per class loader) on a free port of
 * 127.0.0.1, and points the app's managed restrictions (android/ServerConfig) at it. The app reads
 * them into static fields when SocketConnection (and ChatMessages) first load, so call use() in
 * every @Before (Robolectric resets restrictions after each test) and before those classes load;
 * the port stays the same for all tests in one sandbox.
 */
public final class TestServer {
	private static ImServer server;

	private TestServer() {
	}

	public static synchronized ImServer get() throws IOException {
		if (server == null)
			server = ImServer.start(0);
		return server;
	}

	public static ImServer use() throws IOException {
		ImServer s = get();
		Bundle restrictions = new Bundle();
		restrictions.putString("intelliServer", "127.0.0.1");
		restrictions.putInt("intelliPort", s.port());
		restrictions.putBoolean("disableServerCertificateValidation", true);
		RestrictionsManager rm = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(rm)).setApplicationRestrictions(restrictions);
		return s;
	}
}
