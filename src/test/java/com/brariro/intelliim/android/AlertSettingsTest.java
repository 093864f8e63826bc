/*
 * Checks the alert settings screen for one OCS account. A sound picked there and a status row
 * tapped there are stored on the account, reach the test server, and give a later chat
 * notification its sound. prepare adds carol, and the screen gets her key as its "acctKey" extra.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.Prefs;
import com.brariro.intelliim.testing.TestServer;

import imserver.ImServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {
	private long acctKey;
	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
		acctKey = App.addAccount("carol", "carol-pw3");
	}

	private ActivityController<AlertSettingsActivity> open() {
		return Robolectric.buildActivity(AlertSettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlertSettingsActivity.class).putExtra("acctKey", acctKey)).setup();
	}

	@Test
	public void chosenSoundsAndStatusesAreStoredSentAndUsedByNotifications() throws Exception {
		ActivityController<AlertSettingsActivity> screen = open();
		Prefs.tap(screen.get(), "Message sound");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Index 2 picks the third entry of the sound list; the dismiss and the looper idle close
		// the dialog before the next row is tapped.
		choice.getListView().performItemClick(null, 2, 2); // Bell
		choice.dismiss(); // the list posts its dismiss to the dialog's window, which Robolectric never attaches
		shadowOf(Looper.getMainLooper()).idle();
		Prefs.tap(screen.get(), "Away");
		// The stored values are checked only after the screen has gone through pause, stop and
		// destroy, as it does when the user leaves it.
		screen.pause().stop().destroy();

		Account account = Account.findByAcctKey(acctKey);
		assertEquals("bell.mp3", account.soundMsg);
		assertEquals("gong.mp3", account.soundCal);
		// soundCal keeps its earlier gong; the expected mask is 20 | 64 = 84, the same number the
		// server's description must show.
		assertEquals(20 | 1 << 6, account.soundMask);
		assertTrue(App.await(() -> server.describe("carol").contains("soundMsg=bell.mp3 soundCal=gong.mp3 soundMask=84"), 5000));

		// With no screen open, a chat message from alice is notified with the chosen sound.
		server.say("alice", "carol", "Lunch?");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(App.await(() -> shadowOf(nm).size() > 0, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The sound is a resource URI built from the package name and the raw resource id of the
		// bell.
		assertEquals("android.resource://com.brariro.intelliim.android/" + R.raw.bell, String.valueOf(n.sound));
	}
}
