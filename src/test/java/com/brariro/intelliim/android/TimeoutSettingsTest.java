/*
 * Checks that the inactivity and away timeouts picked on the timeout settings screen are sent to
 * the server, stored on the account once the server echoes them, and shown when the screen opens
 * again. open starts the screen for the account from prepare. choose taps a preference row by its
 * title and picks an entry in the dialog it opens.
 */
package com.brariro.intelliim.android;

import static com.brariro.intelliim.android.AccountScreens.pref;
import static com.brariro.intelliim.android.AccountScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.testing.App;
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
public class TimeoutSettingsTest {
	private long acctKey;

	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
		acctKey = App.addAccount("carol", "carol-pw3");
	}

	private ActivityController<TimeoutSettingsActivity> open() {
		return Robolectric.buildActivity(TimeoutSettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TimeoutSettingsActivity.class).putExtra("acctKey", acctKey)).setup();
	}

	private static void choose(TimeoutSettingsActivity screen, String row, int item) throws Exception {
		// Rows are found by their current title, which includes the current value, so titles
		// change after each choice.
		tap(screen, null, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item is a position in the preference's entry list: 2 is 1 hour (60 minutes) and 3 is
		// 4 hours (240 minutes).
		dialog.getListView().performItemClick(null, item, item);
		// The preference posts its dismiss to the dialog's window, which Robolectric never draws: dismiss as that would.
		dialog.dismiss();
		App.await(() -> false, 100);
	}

	@Test
	public void chosenTimeoutsAreStoredSentAndShown() throws Exception {
		ActivityController<TimeoutSettingsActivity> screen = open();
		// Choices made after recreation must still be saved and sent.
		screen.recreate(); // a rotation builds the screen and its settings anew
		choose(screen.get(), "Inactive after: 15 minutes", 2); // 1 hour
		choose(screen.get(), "Away after: 3 minutes", 3); // 4 hours
		screen.pause().stop().destroy();

		// The server records inactive/away in minutes: 60/240 for 1 hour and 4 hours.
		assertTrue(App.await(() -> server.describe("carol").contains("timeouts=60/240"), 5000));
		App.await(() -> false, 300); // the server's echo of the configuration
		Account account = Account.findByAcctKey(acctKey);
		// Stored in minutes, the same units the server reports.
		assertEquals(60, account.timeoutInactive);
		assertEquals(240, account.timeoutAway);
		// A new screen reads the stored values, so its titles now show 1 hour and 4 hours.
		TimeoutSettingsActivity again = open().get();
		assertEquals("1 hour", String.valueOf(((ListPreference) pref(again, null, "Inactive after: 1 hour")).getEntry()));
		assertEquals("4 hours", String.valueOf(((ListPreference) pref(again, null, "Away after: 4 hours")).getEntry()));
	}
}
