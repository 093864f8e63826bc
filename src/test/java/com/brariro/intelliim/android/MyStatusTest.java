/*
 * Tests setting one's own presence. On the status screen, a chosen status and note go to the
 * server, reach a second account that has the first as a contact, and show on the account's own
 * contact and its row. Clearing the note clears it in the same places. A second test adds an
 * account through the sign-in flow and sets it invisible from the contact list header. The server
 * and the account's own contact then hold one code while the observing account sees another. The
 * after step puts the first account's server presence back for later tests.
 */
package com.brariro.intelliim.android;

import static com.brariro.intelliim.android.AccountScreens.next;
import static com.brariro.intelliim.android.AccountScreens.signInWithGoogle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import imserver.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyStatusTest {
	/**
	 * Account keys from prepare; the second account observes the first as a contact.
	 */
	private long dave, alice;

	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
		dave = App.addAccount("dave", "dave-pw4");
		alice = App.addAccount("alice", "alice-pw1");
	}

	@After
	public void restore() {
		// Resets the first account's server presence after each test, with no note.
		server.setPresence("dave", 2, null);
	}

	private static Contact contact(long acctKey, String id) {
		// Looks up the contact key for the id under the given account and loads a fresh row each
		// call, so polling sees updates.
		return Contact.getContact(DatabaseHelper.getDatabase(), Contact.findContactKey(acctKey, id));
	}

	/** The row of the account named so in the screen's list; -1 if not shown. */
	private static int row(ListView list, String name) {
		// Column 1 of the status screen's cursor holds the account's display name; returning -1
		// lets callers poll until the row appears.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((Cursor) list.getItemAtPosition(i)).getString(1)))
				return i;
		return -1;
	}

	@Test
	public void pickedStatusAndNoteAreSentAndShownOnBothAccounts() throws Exception {
		MyStatusActivity screen = Robolectric.buildActivity(MyStatusActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listView);
		assertTrue(App.await(() -> row(list, "OCS - dave") >= 0, 5000));
		int i = row(list, "OCS - dave");
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.toggleButton2).performClick(); // Busy
		((EditText) dialog.findViewById(R.id.noteEditText)).setText("In a meeting");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The server is expected to record code 4 and the note after the Busy toggle.
		assertTrue(App.await(() -> server.describe("dave").contains("status: 4 In a meeting"), 5000));
		assertTrue(App.await(() -> contact(alice, "sip:dave@example.net").status == 4, 5000));
		assertEquals("In a meeting", contact(alice, "sip:dave@example.net").note);
		// The account's own contact row is updated as well, not only the server.
		Contact me = Contact.getContact(DatabaseHelper.getDatabase(), Account.getMyContactKey(dave));
		assertEquals(4, me.status);
		assertEquals("In a meeting", me.note);
		assertTrue(App.await(() -> {
			int r = row(list, "OCS - dave");
			// Reads a freshly built row view, so the text reflects the current cursor.
			return r >= 0 && "Busy".equals(((TextView) list.getAdapter().getView(r, null, list).findViewById(R.id.statusTextView)).getText().toString());
		}, 5000));

		// A cleared note clears on the server and at the other account.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.noteEditText)).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty note is sent as none, which the server prints as null.
		assertTrue(App.await(() -> server.describe("dave").contains("status: 4 null"), 5000));
		assertTrue(App.await(() -> contact(alice, "sip:dave@example.net").note == null, 5000));
	}

	/** The account header's status button in the screen's view tree, or null. */
	private static View statusButton(View v, long acctKey) {
		// Depth-first search of the view tree. A button matches only if it has the status-button
		// id, is shown and is tagged with this account's key as a Long, so another account's
		// button or a hidden row is skipped.
		if (v.getId() == R.id.myStatusButton && v.isShown() && Long.valueOf(acctKey).equals(v.getTag()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View b = statusButton(((ViewGroup) v).getChildAt(i), acctKey);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void aTalkAccountsHeaderButtonOffersInvisibleWhichOthersSeeAsOffline() throws Exception {
		// Registers a device account so the sign-in flow has one to pick.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new android.accounts.Account("dave@example.net", "com.google"));
		Activity add = next(signInWithGoogle()).get();
		shadowOf(add).clickMenuItem(R.id.save);
		assertTrue(App.await(() -> Account.findByTypeAndUser("talk", "dave@example.net").errorMsg == null, 20000));
		long talk = Account.findByTypeAndUser("talk", "dave@example.net").acctKey;

		Activity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		View decor = contacts.getWindow().getDecorView();
		assertTrue(App.await(() -> statusButton(decor, talk) != null, 5000));
		statusButton(decor, talk).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The fourth toggle in this account's status dialog offers Invisible.
		assertEquals("Invisible", ((ToggleButton) dialog.findViewById(R.id.toggleButton4)).getTextOn().toString());
		dialog.findViewById(R.id.toggleButton4).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(App.await(() -> server.describe("dave").contains("status: 13 "), 5000));
		assertTrue(App.await(() -> Contact.getContact(DatabaseHelper.getDatabase(), Account.getMyContactKey(talk)).status == 13, 5000));
		// The observing account sees code 1 while the server and own contact hold 13.
		assertTrue(App.await(() -> contact(alice, "sip:dave@example.net").status == 1, 5000));
	}
}
