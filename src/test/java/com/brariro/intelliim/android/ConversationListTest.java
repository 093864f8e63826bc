/*
 * Robolectric tests of ConversationListActivity: its tabs, the per-account room rows with unread
 * marking, the two-pane layout, and starting one-to-one or group chats from its Chat menu.
 * Accounts come from App.addAccount, and messages are sent with sendAs through ChatMessages. Each
 * screen is launched with App.launch and read back as strings by rows(). page() finds the fragment
 * for a tab by the tag the support library's FragmentPagerAdapter gives it. singlePane() clears
 * the two-pane flag after every test, so one test's layout does not carry into the next.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.intelliim.db.ChatMessages;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.testing.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Issue 4 jobs 1-2: the conversation list and starting a chat from its menu. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
	static final String BOB = "bob@example.com";

	@Before
	public void prepare() throws Exception {
		App.prepare();
	}

	@After
	public void singlePane() {
		MyApplication.setTwoPaneOn(false);
	}

	/** The texts of a list's rows (room rows: name and last message; headers: account and status). */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Until the adapter is set, the list gives no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			TextView name = v.findViewById(R.id.name);
			// Rows with a name view are rooms, read as "name: last message", and a message of
			// one's own shows as "Me: text"; other rows are account headers, read as "account
			// [status]".
			out.add(name != null ? name.getText() + ": " + ((TextView) v.findViewById(R.id.lastMessage)).getText()
					: ((TextView) v.findViewById(R.id.account_name)).getText() + " [" + ((TextView) v.findViewById(R.id.myStatusButton)).getText() + "]");
		}
		return out;
	}

	static ListView page(FragmentActivity activity, int position) {
		// For tab 1 the tag is "android:switcher:", then the pager's id, then ":1".
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.list_fragment + ":" + position)).getListView();
	}

	/** Clicks the row of a dialog's contact list whose name is given. */
	static void check(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((Cursor) list.getAdapter().getItem(i)).getString(2)))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
	}

	static long sendAs(long acctKey, String roomId, String text) {
		ChatRooms.createRoom(acctKey, roomId, true);
		long room = ChatRooms.findRoomKey(acctKey, roomId); // the sign-in's history may have made it meanwhile
		// The account's own contact key and acctId are the sender fields sendTextMessage needs.
		Cursor c = DatabaseHelper.getDatabase().rawQuery("select myContactKey, acctId from Account where acctKey=?", new String[] { "" + acctKey });
		c.moveToNext();
		ChatMessages.sendTextMessage(text, room, c.getLong(0), c.getLong(1), roomId, null, null);
		c.close();
		return room;
	}

	@Test
	public void noAccountSendsUserToAccountSettings() throws Exception {
		// With no account, the list screen opens with only the ALL and UNREAD tabs and then starts
		// AccountSettingsActivity.
		Activity list = App.launch();
		assertEquals(ConversationListActivity.class, list.getClass());
		ActionBar bar = list.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(2, bar.getTabCount());
		assertEquals("ALL", bar.getTabAt(0).getText().toString());
		assertEquals("UNREAD", bar.getTabAt(1).getText().toString());
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(AccountSettingsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void listsShowAccountsRoomsAndUnread() throws Exception {
		long alice = App.addAccount("alice", "alice-pw1");
		long bob = App.addAccount(BOB, "bob-pw2");
		sendAs(alice, "sip:bob@example.com", "Lunch at noon?");
		// The room appearing on the receiving account shows the message has been delivered.
		assertTrue(App.await(() -> ChatRooms.findRoomKey(bob, "sip:alice@example.com") != 0, 10000));
		FragmentActivity activity = (FragmentActivity) App.launch();
		ListView all = page(activity, 0);
		String unread = "Alice Archer: Lunch at noon?";
		// The await result is ignored; the assertions below fail if the row never appears.
		App.await(() -> rows(all).contains(unread), 5000);
		// (the server stand-in also hands back rooms of earlier tests)
		assertTrue(rows(all).containsAll(List.of("OCS - alice [Available]", "Bob Baker: Me: Lunch at noon?", "OCS - bob@example.com [Available]", unread)));
		// Each account header must come before that account's own rooms.
		assertTrue(rows(all).indexOf("OCS - alice [Available]") < rows(all).indexOf("Bob Baker: Me: Lunch at noon?"));
		assertTrue(rows(all).indexOf("OCS - bob@example.com [Available]") < rows(all).indexOf(unread));
		View row = all.getAdapter().getView(rows(all).indexOf(unread), null, all);
		// The unread room's name is drawn in a distinct colour, and its status image is shown.
		assertEquals(Color.argb(255, 191, 0, 0), ((TextView) row.findViewById(R.id.name)).getCurrentTextColor());
		assertEquals(View.VISIBLE, row.findViewById(R.id.contact_status_imageview).getVisibility());
		List<String> unreadTab = rows(page(activity, 1));
		// The UNREAD tab holds the incoming message's room but not the sender's own room.
		assertTrue(unreadTab.contains(unread) && !unreadTab.contains("Bob Baker: Me: Lunch at noon?"));
		// the header's status button opens the status dialog
		all.getAdapter().getView(0, null, all).findViewById(R.id.myStatusButton).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void twoPaneShowsListsAndOpenRoomSideBySide() throws Exception {
		long alice = App.addAccount("alice", "alice-pw1");
		long room = sendAs(alice, "sip:bob@example.com", "Hi");
		MyApplication.setTwoPaneOn(true);
		FragmentActivity activity = (FragmentActivity) App.launch();
		// Two-pane mode shows five tabs, where single pane shows two.
		assertEquals(5, activity.getActionBar().getTabCount());
		ListView all = page(activity, 0);
		int[] at = { -1 };
		// Finds the room's row by item id, which equals the room key.
		App.await(() -> {
			for (int i = 0; i < all.getAdapter().getCount(); i++)
				if (all.getAdapter().getItemId(i) == room)
					at[0] = i;
			return at[0] >= 0;
		}, 5000);
		all.performItemClick(null, at[0], room);
		// A fixed pause lets the click's fragment transaction run before the pane is read.
		App.await(() -> false, 300);
		ChatRoomFragment pane = (ChatRoomFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
		assertEquals(room, pane.chatRoomKey);
		// Opening the room sets the activity title to the contact's name.
		assertEquals("Bob Baker", activity.getTitle().toString());
	}

	@Test
	public void chatButtonOpensOneToOneOrGroupRoom() throws Exception {
		long alice = App.addAccount("alice", "alice-pw1");
		App.addAccount(BOB, "bob-pw2");
		Activity list = App.launch();
		// Clears whatever Intent launch started, so the next read returns the chat Intent.
		shadowOf(list).getNextStartedActivity();
		shadowOf(list).clickMenuItem(R.id.chatButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // alice's account
		AlertDialog contacts = ShadowAlertDialog.getLatestAlertDialog();
		check((ListView) shadowOf(contacts).getView(), "Bob Baker");
		contacts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(ChatScreenActivity.class.getName(), chat.getComponent().getClassName());
		long room = chat.getLongExtra("chatRoomKey", 0);
		assertEquals(ChatRooms.findRoomKey(alice, "sip:bob@example.com"), room);
		Activity screen = Robolectric.buildActivity(ChatScreenActivity.class, chat).setup().get();
		assertEquals("Bob Baker", screen.getTitle().toString());

		// Picking two contacts makes a group room whose id starts with "conf:" and whose
		// participants are both contacts' keys.
		shadowOf(list).clickMenuItem(R.id.chatButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		contacts = ShadowAlertDialog.getLatestAlertDialog();
		check((ListView) shadowOf(contacts).getView(), "Bob Baker");
		check((ListView) shadowOf(contacts).getView(), "Carol Chen");
		contacts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long group = shadowOf(list).getNextStartedActivity().getLongExtra("chatRoomKey", 0);
		assertTrue(ChatRooms.getRoomId(group).startsWith("conf:"));
		assertEquals(new HashSet<>(List.of(Contact.findContactKey(alice, "sip:bob@example.com"), Contact.findContactKey(alice, "sip:carol@example.org"))),
				ChatRooms.getGroupParticipants(group));
	}

	@Test
	public void chatRoomKeyExtraOpensThatRoom() throws Exception {
		long alice = App.addAccount("alice", "alice-pw1");
		long room = ChatRooms.createRoom(alice, "sip:carol@example.org", true);
		// The arg_chat_room_key extra makes the list screen start ChatScreenActivity straight away
		// for that room.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationListActivity.class).putExtra("arg_chat_room_key", room);
		Activity list = Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(ChatScreenActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(room, chat.getLongExtra("chatRoomKey", 0));
	}
}
