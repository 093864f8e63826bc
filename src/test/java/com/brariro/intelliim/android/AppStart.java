package com.brariro.intelliim.android;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.serial.SocketConnection;
import com.brariro.intelliim.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the server stand-in, then the app from its manifest's launcher under
 * Robolectric; it waits for the connection, adds alice's account as a user would and prints whether
 * it signed in, and writes target/screenshot.png.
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
		// An account added as a user adds one; the server signs it in and its roster is stored.
		long acctKey = App.addAccount("alice@example.com", "alice-pw1");
		long contacts = DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "Contact", "acctKey=?", new String[] { Long.toString(acctKey) });
		activity.invalidateOptionsMenu();
		App.await(() -> false, 500);
		File file = new File("target/screenshot.png");
		App.screenshot(activity, file);
		System.out.println("Connected: " + connected + " (" + SocketConnection.getStatusMessage() + "); screenshot: " + file.getAbsolutePath());
		System.out.println("Account alice@example.com: " + (acctKey != 0 ? "signed in, " + contacts + " contacts" : "not signed in"));
	}
}
