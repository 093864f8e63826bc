package com.brariro.intelliim.android;

import android.app.Activity;

import com.brariro.intelliim.serial.SocketConnection;
import com.brariro.intelliim.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the server stand-in, then the app from its manifest's launcher under
 * Robolectric; it waits for the connection and writes target/screenshot.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		App.prepare();
		Activity activity = App.launch();
		boolean connected = App.await(SocketConnection::isActive, 20000);
		activity.invalidateOptionsMenu();
		App.await(() -> false, 500);
		File file = new File("target/screenshot.png");
		App.screenshot(activity, file);
		System.out.println("Connected: " + connected + " (" + SocketConnection.getStatusMessage() + "); screenshot: " + file.getAbsolutePath());
	}
}
