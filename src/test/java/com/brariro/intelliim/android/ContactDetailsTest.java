/*
 * Robolectric tests of the contact details screen, reached the way a user reaches it by tapping a
 * row in the contacts list, and of how its favourite, group, chat and delete actions show up both
 * locally and on the test IM server. prepare() signs in the BOB account and waits for its roster
 * to arrive. open() then drives ContactListActivity, captures the Intent it starts and builds
 * ContactDetailsActivity from that Intent. Server-side effects are read with server.buddyGroups
 * and polled through App.await, since they arrive asynchronously. The acctKey field is shared by
 * the helpers, and a test may replace it before calling them, as the no-groups test does.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.intelliim.android.contacts.ContactListFragment;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactGroups;
import com.brariro.intelliim.db.ContactProvider;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.msgs.MsgAddContactReq;
import com.brariro.intelliim.serial.SocketConnection;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import imserver.ImServer;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {
	/**
	 * Login of the signed-in account; buddyGroups is queried with it plus a contact's bare name.
	 */
	private static final String BOB = "bob@example.com";
	/**
	 * Account whose contacts tap() and open() look up; one test reassigns it to a second account.
	 */
	private long acctKey;
	/**
	 * Test server handle used to read each buddy's groups as the server holds them.
	 */
	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
		acctKey = App.addAccount(BOB, "bob-pw2");
		assertNotEquals(0, acctKey);
		// the roster comes in one message; carol is its last entry
		assertTrue(App.await(() -> Contact.findContactKey(acctKey, "sip:carol@example.org") > 0, 10000));
	}

	/** The contacts list of a screen (All tab), once loaded. */
	private static ListView contacts(ConversationListActivity screen) throws Exception {
		// A one-element array lets the lambda hand the found list out, since a lambda cannot
		// assign a local variable.
		ListView[] list = new ListView[1];
		assertTrue(App.await(() -> {
			for (Fragment f : screen.getSupportFragmentManager().getFragments())
				if (f instanceof ContactListFragment && f.getArguments().getInt("args_section_number") == 0 && f.getView() != null)
					list[0] = ((ContactListFragment) f).getListView();
			return list[0] != null && list[0].getAdapter().getCount() > 2;
		}, 10000));
		return list[0];
	}

	/** Taps the contact's row in the list. */
	private void tap(ListView list, String contactId) {
		// If the contact is not in the list, nothing is clicked, but the looper is still idled.
		long key = Contact.findContactKey(acctKey, contactId);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == key)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, key);
		// Idling runs the work the click posted, so a started Intent is recorded before open()
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a contact from the Contacts screen, as a user does. */
	private ContactDetailsActivity open(String contactId) throws Exception {
		ContactListActivity screen = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		tap(contacts(screen), contactId);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// The captured Intent must carry this contact's key under args_contactKey before a details
		// screen is built from it.
		assertEquals(Contact.findContactKey(acctKey, contactId), intent.getLongExtra("args_contactKey", 0));
		return Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
	}

	/** The value of the details row with that label, or null. */
	private static String field(ContactDetailsActivity a, String label) {
		ViewGroup rows = a.findViewById(R.id.contactDetails);
		// Each details row has a name and a value TextView; the first row whose label matches
		// wins.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (label.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString()))
				return ((TextView) rows.getChildAt(i).findViewById(R.id.value)).getText().toString();
		return null;
	}

	private static Set<String> set(String... s) {
		// Set equality ignores order, so these compare directly with buddyGroups results.
		return new LinkedHashSet<>(Arrays.asList(s));
	}

	/** Checks exactly the named groups in the Edit dialog and presses OK. */
	private static void editGroups(ContactDetailsActivity a, String... names) {
		a.findViewById(R.id.editButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		// A row is checked exactly when its cursor's column 1 is among names, so unnamed groups
		// are unchecked; calling with no names clears every group.
		for (int i = 0; i < list.getCount(); i++)
			list.setItemChecked(i, Arrays.asList(names).contains(((Cursor) list.getItemAtPosition(i)).getString(1)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailsShowFieldsFavouriteIsStoredAndSentAndChatOpens() throws Exception {
		ContactDetailsActivity a = open("sip:alice@example.com");
		assertEquals("Alice Archer", ((TextView) a.findViewById(R.id.name)).getText().toString());
		assertEquals("alice@example.com", field(a, "Email"));
		assertEquals("Example Corp", field(a, "Company"));
		assertEquals("1 Main Street, Springfield, IL, 62701, USA", field(a, "Address"));
		assertEquals("Team", field(a, "Groups"));

		TextView add = a.findViewById(R.id.addButton);
		assertEquals("Add to Favorites", add.getText().toString());
		// The button flips its label and the stored isFavorite, and the server then lists
		// "#Favorites" as an extra group next to Team.
		add.performClick();
		assertEquals("Remove from Favorites", add.getText().toString());
		long alice = Contact.findContactKey(acctKey, "sip:alice@example.com");
		assertTrue(Contact.getContact(DatabaseHelper.getDatabase(), alice).isFavorite);
		assertTrue(App.await(() -> set("Team", "#Favorites").equals(server.buddyGroups(BOB, "alice")), 10000));
		add.performClick();
		// A second click removes the favourite, leaving only Team on the server.
		assertTrue(App.await(() -> set("Team").equals(server.buddyGroups(BOB, "alice")), 10000));

		a.findViewById(R.id.chatButton).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatScreenActivity.class.getName(), chat.getComponent().getClassName());
		// A positive chatRoomKey shows the screen found or created a room for the contact.
		assertTrue(chat.getLongExtra("chatRoomKey", 0) > 0);
	}

	@Test
	public void editGroupsThenDeleteTheContact() throws Exception {
		ContactDetailsActivity a = open("sip:carol@example.org");
		// "none" is shown when the contact is in no group.
		assertEquals("none", field(a, "Groups"));
		editGroups(a, "Team");
		assertEquals("Team", field(a, "Groups"));
		assertTrue(App.await(() -> set("Team").equals(server.buddyGroups(BOB, "carol")), 10000));

		a.findViewById(R.id.deleteButton).performClick();
		// Delete asks for confirmation first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// findContactKey returns 0 once the contact is gone, and the provider query checks that no
		// row's column 2 still holds the name.
		assertEquals(0, Contact.findContactKey(acctKey, "sip:carol@example.org"));
		try (Cursor c = a.getContentResolver().query(ContactProvider.contentUri, null, null, null, null)) {
			while (c.moveToNext())
				assertNotEquals("Carol Chen", c.getString(2));
		}
		// null from buddyGroups means the server no longer lists the buddy, unlike the empty set
		// expected after the re-add below.
		assertTrue(App.await(() -> server.buddyGroups(BOB, "carol") == null, 10000));

		// back as it was: carol a buddy of bob's in no group
		MsgAddContactReq req = new MsgAddContactReq();
		// Re-adding the contact restores the server's roster for tests that run after this one.
		req.accountId = Account.getAcctId(acctKey);
		req.contactId = "sip:carol@example.org";
		SocketConnection.sendWithId(req.accountId, req);
		assertTrue(App.await(() -> set().equals(server.buddyGroups(BOB, "carol")), 10000));
	}

	@Test
	public void editGroupsOfAnAccountWithNoGroupsOffersTheGroupEditor() throws Exception {
		// Replacing acctKey makes open() and tap() look contacts up under the new account.
		acctKey = App.addAccount("dave", "dave-pw4");	// dave's roster has no groups
		ContactDetailsActivity a = open("sip:alice@example.com");
		a.findViewById(R.id.editButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There are no Groups", String.valueOf(shadowOf(ask).getTitle()));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(GroupEditDetailActivity.class.getName(), edit.getComponent().getClassName());
		// Accepting the prompt opens the group editor for this same account.
		assertEquals(acctKey, edit.getLongExtra("item_acct_key", 0));
	}

	/** "#Favorites" travels with the groups both ways: a group edit keeps it, and the server's echo makes it no group here. */
	@Test
	public void favouriteSurvivesGroupEditsAndIsNoLocalGroup() throws Exception {
		ContactDetailsActivity a = open("sip:alice@example.com");
		long alice = Contact.findContactKey(acctKey, "sip:alice@example.com");
		a.findViewById(R.id.addButton).performClick();
		// With the favourite set and every group unchecked, the server keeps only "#Favorites".
		editGroups(a);
		assertTrue(App.await(() -> set("#Favorites").equals(server.buddyGroups(BOB, "alice")), 10000));
		// A condition that never holds makes await wait out its whole timeout, giving the server's
		// echo time to arrive before local state is read.
		App.await(() -> false, 1000);
		assertTrue(Contact.getContact(DatabaseHelper.getDatabase(), alice).isFavorite);
		// After the echo the contact stays a favourite but has no local groups, so "#Favorites" is
		// not stored as a group.
		assertTrue(ContactGroups.getGroupNames(alice).isEmpty());

		editGroups(a, "Team");
		assertTrue(App.await(() -> set("Team", "#Favorites").equals(server.buddyGroups(BOB, "alice")), 10000));
		App.await(() -> false, 1000);
		assertEquals(Arrays.asList("Team"), ContactGroups.getGroupNames(alice));
		a.findViewById(R.id.addButton).performClick();
		assertTrue(App.await(() -> set("Team").equals(server.buddyGroups(BOB, "alice")), 10000));
		// No "Favorites" row appears in the details after the favourite is removed.
		assertNull(field(a, "Favorites"));
	}

	/** Two-pane: a contact opens in the detail pane, and its Chat replaces it there with the room. */
	@Test
	public void twoPaneShowsDetailsAndChatInThePane() throws Exception {
		// The two-pane flag changes the layout the screen builds; the finally block resets it so
		// later tests open in single pane.
		MyApplication.setTwoPaneOn(true);
		try {
			ConversationListActivity screen = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
			assertTrue(screen.twoPane);
			// Navigation item 2 brings up the page whose contact list contacts() waits for.
			screen.getActionBar().setSelectedNavigationItem(2);
			tap(contacts(screen), "sip:alice@example.com");
			Fragment pane = screen.getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
			assertTrue(pane instanceof ContactDetailsFragment);
			assertEquals("Alice Archer", ((TextView) pane.getView().findViewById(R.id.name)).getText().toString());
			pane.getView().findViewById(R.id.chatButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			pane = screen.getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
			// The Chat button replaces the details fragment in the same pane with a
			// ChatRoomFragment for the contact's room.
			assertTrue(pane instanceof ChatRoomFragment);
			assertEquals("sip:alice@example.com", ChatRooms.getRoomId(pane.getArguments().getLong("chatRoomKey")));
		} finally {
			MyApplication.setTwoPaneOn(false);
		}
	}
}
