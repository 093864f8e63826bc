/*
 * Checks that a device registered on the test server reaches the account's stored device list, the
 * settings screen's count and the review list as one row. It then checks that confirming removal
 * clears that device from the list, from the server and from the stored account. The prepare step
 * resets the app and adds one account, and the test rereads that account's stored record by its
 * key.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListReviewTest {
	/**
	 * Key of the account added in prepare; the test rereads the account by it because the stored
	 * record changes as the sync runs.
	 */
	private long acctKey;
	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
		acctKey = App.addAccount("carol", "carol-pw3");
	}

	@Test
	public void devicesAsTheServerReportsThemAndRemovingOne() throws Exception {
		assertTrue(server.addDevice("carol", "ocs", "tablet-7", "Acme Tab", "android 1.0 (Android 9)"));
		// Polls up to five seconds for the sync to fill deviceList; opening settings earlier could
		// show no device count.
		assertTrue(App.await(() -> Account.findByAcctKey(acctKey).deviceList != null, 5000));

		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		assertEquals("1 other devices", String.valueOf(Prefs.find(settings, "Other Authorized Devices").getSummary()));
		Prefs.tap(settings, "Other Authorized Devices");
		// The review screen is built from the intent the settings tap started, so it gets whatever
		// extras settings passed.
		DeviceListReviewActivity screen = Robolectric.buildActivity(DeviceListReviewActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = screen.getListView();
		assertEquals(1, list.getCount());
		assertTrue(String.valueOf(list.getAdapter().getItem(0)).startsWith("Acme Tab (android 1.0 (Android 9))\nLast active: "));

		// Passing a null convertView makes the adapter build a fresh row view to click.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove Device?", String.valueOf(shadowOf(dialog).getTitle()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work so the removal reaches the list before the count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, list.getCount());
		assertTrue(App.await(() -> !server.describe("carol").contains("tablet-7"), 5000));
		// After removal, either a null or an empty device list is accepted.
		assertTrue(Account.findByAcctKey(acctKey).deviceList == null || Account.findByAcctKey(acctKey).deviceList.isEmpty());
	}
}
