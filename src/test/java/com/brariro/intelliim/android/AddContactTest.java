/*
 * Covers the contact list's Add Contact item for both kinds of account against the test server. A
 * Talk account gets an email dialog. An OCS account gets the directory search, whose results can
 * add a buddy, start a chat or open a contact that is already known. Tests that add a buddy check
 * it both in the local Contact table and in the server's roster, then remove it there again with a
 * delete request sent over the socket.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.msgs.MsgDeleteContactReq;
import com.brariro.intelliim.serial.SocketConnection;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import imserver.ImServer;

@RunWith(RobolectricTestRunner.class)
public class AddContactTest {
	/**
	 * The shared test server, queried for roster entries after each add.
	 */
	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes a buddy off a user's roster on the server again (as the contact's Delete does). */
	private static void delete(long acctKey, String contactId) throws Exception {
		// The request goes through SocketConnection under the account's server id rather than
		// through the UI, then the test waits until the contact's local row is gone; the wait's
		// result is not asserted, so this step on its own never fails a test.
		MsgDeleteContactReq req = new MsgDeleteContactReq();
		req.accountId = Account.getAcctId(acctKey);
		req.contactId = contactId;
		SocketConnection.sendWithId(req.accountId, req);
		App.await(() -> Contact.findContactKey(acctKey, contactId) == 0, 5000);
	}

	/** The contact list's Add Contact item with an OCS account: the directory search for its account, searched. */
	private DirectorySearchActivity search(long acctKey, String keyword) throws Exception {
		Activity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		// With an OCS account, Add Contact starts the directory search for that account's key
		// instead of the email dialog that the Talk test gets.
		shadowOf(contacts).clickMenuItem(R.id.addContactButton);
		Intent intent = shadowOf(contacts).getNextStartedActivity();
		assertEquals(DirectorySearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(acctKey, intent.getLongExtra("args_acctKey", 0));
		DirectorySearchActivity search = Robolectric.buildActivity(DirectorySearchActivity.class, intent).setup().get();
		((SearchView) search.findViewById(R.id.searchView)).setQuery(keyword, true);
		// Passing true to setQuery above submits the search; the result label stays empty until
		// the server answers, so non-empty text marks the answer.
		TextView result = search.findViewById(R.id.resultView);
		assertTrue(App.await(() -> result.getText().length() > 0, 10000));
		return search;
	}

	private static void tapFirst(DirectorySearchActivity search) {
		ListView list = search.findViewById(R.id.listView);
		// The adapter makes a fresh row view for the click, and the looper is idled so the dialog
		// posted by the click exists before the test reads the latest one.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
	}

	@Test
	public void talkAccountInvitesByEmail() throws Exception {
		// The Talk account is built straight from the account screen's extras rather than through
		// sign-in, then saved; a non-zero acctId shows that the server has accepted it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GTalkAccountActivity.class)
				.putExtra("arg_name", "Talk - bob").putExtra("arg_email", "bob@example.com").putExtra("arg_token", "bob-pw2");
		shadowOf(Robolectric.buildActivity(GTalkAccountActivity.class, intent).setup().get()).clickMenuItem(R.id.save);
		assertTrue(App.await(() -> Account.findByTypeAndUser("talk", "bob@example.com").acctId != 0, 20000));
		long acctKey = Account.findByTypeAndUser("talk", "bob@example.com").acctKey;

		Activity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		shadowOf(contacts).clickMenuItem(R.id.addContactButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText email = (EditText) shadowOf(dialog).getView();
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		email.setText("erin@example");
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		email.setText("erin@example.com");
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(App.await(() -> Contact.findContactKey(acctKey, "erin@example.com") > 0, 10000));
		assertTrue(Contact.getContact(DatabaseHelper.getDatabase(), Contact.findContactKey(acctKey, "erin@example.com")).isBuddy);
		// The buddy must exist on both sides: the local row flagged isBuddy, and a roster entry
		// for bob on the server.
		assertNotNull(server.buddyGroups("bob", "erin@example.com"));
		delete(acctKey, "erin@example.com");
	}

	@Test
	public void ocsAccountAddsAContactFromTheDirectory() throws Exception {
		long acctKey = App.addAccount("carol", "carol-pw3");
		assertNotEquals(0, acctKey);
		DirectorySearchActivity search = search(acctKey, "dave");
		// The server's answer replaces the label with "Search Result:"; the first hit is expected
		// to be Dave Diaz.
		assertEquals("Search Result:", ((TextView) search.findViewById(R.id.resultView)).getText().toString());
		tapFirst(search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Dave Diaz", shadowOf(dialog).getTitle().toString());
		// Each field the server filled in shows under its own label.
		LinearLayout rows = (LinearLayout) shadowOf(dialog).getView();
		// Each dialog row is folded into "label=value;", so the whole field list and its order are
		// checked in one string.
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			shown.append(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText()).append('=')
					.append(((TextView) rows.getChildAt(i).findViewById(R.id.value)).getText()).append(';');
		assertEquals("title=Consultant;email=dave@example.net;company=Example Partners;city=Madrid;country=Spain;", shown.toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(App.await(() -> server.buddyGroups("carol", "dave") != null, 10000));
		// the server's roster entry fills in the row the dialog made
		assertTrue(App.await(() -> "Example Partners".equals(Contact.getStringColumn(Contact.findContactKey(acctKey, "sip:dave@example.net"), "company", null)), 10000));
		assertTrue(Contact.getContact(DatabaseHelper.getDatabase(), Contact.findContactKey(acctKey, "sip:dave@example.net")).isBuddy);
		delete(acctKey, "sip:dave@example.net");
	}

	/** Start Chat makes a room with a contact that is no buddy; tapping a known contact opens its details; no hits show the server's text. */
	@Test
	public void directoryStartChatKnownContactAndNoMatch() throws Exception {
		// The "Partners" search finds Dave through his company; the neutral button of his dialog
		// is Start Chat, which stores him as a contact without making him a buddy.
		long acctKey = App.addAccount("carol", "carol-pw3");
		DirectorySearchActivity search = search(acctKey, "Partners");
		tapFirst(search);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(ChatScreenActivity.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getLongExtra("chatRoomKey", 0) > 0);
		long dave = Contact.findContactKey(acctKey, "sip:dave@example.net");
		assertFalse(Contact.getContact(DatabaseHelper.getDatabase(), dave).isBuddy);

		// Now that Dave is a stored contact, the same tap skips the dialog and opens his details
		// under his contact key.
		tapFirst(search);
		Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(dave, details.getLongExtra("args_contactKey", 0));

		((SearchView) search.findViewById(R.id.searchView)).setQuery("nobody-here", true);
		// When a search has no hits, the result label carries the server's text, which names the
		// query, and the list stays empty.
		assertTrue(App.await(() -> ((TextView) search.findViewById(R.id.resultView)).getText().toString().contains("nobody-here"), 10000));
		assertEquals(0, ((ListView) search.findViewById(R.id.listView)).getAdapter().getCount());
	}
}
