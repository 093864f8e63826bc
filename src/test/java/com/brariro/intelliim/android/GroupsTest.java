/*
 * Drives the group list, editor and detail screens against the test server: creating, renaming,
 * chatting from, hiding and deleting a group, validation on save, and the two-pane layout where
 * editor and detail sit in a fragment beside the list. The helpers wait for lists to fill, find
 * rows by cursor text, tap rows the way a user would, and build the next screen from the intent
 * the previous one started. Each change is checked on screen and in the server's description of
 * the account. That description is polled because the sync runs off the test thread.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.GroupName;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import imserver.ImServer;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
		assertNotEquals(0, App.addAccount("carol", "carol-pw3"));
	}

	/**
	 * Polls up to five seconds until the view exists and its adapter has at least one row, since
	 * lists load asynchronously; the one-element array lets the lambda hand the found view out. On
	 * timeout it returns whatever was last found, which may be null or empty, so the caller fails
	 * later.
	 */
	private static ListView list(Activity activity, int id) throws InterruptedException {
		ListView[] list = { null };
		App.await(() -> (list[0] = (ListView) activity.findViewById(id)) != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0, 5000);
		return list[0];
	}

	/** Position of the row whose cursor column holds the text. */
	private static int row(ListView list, int column, String text) {
		// Linear scan over the adapter rows; equals is called on the text, so a row whose column
		// is null simply never matches. Callers use column 2 for contact names in the edit and
		// member lists and column 1 for names in the group list.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(((Cursor) list.getAdapter().getItem(i)).getString(column)))
				return i;
		// Failing here with the missing text is clearer than letting an index of -1 fail later.
		throw new AssertionError("no row " + text);
	}

	private static void tap(ListView list, int position) {
		// Passes the adapter's own item id so click listeners that work from the id get the real
		// one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/**
	 * Takes the started intent and checks its target class before building the screen from it, so
	 * a wrong screen fails here rather than with a null view later, and the new screen keeps that
	 * intent's extras.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Fills the edit screen: name, toggles the named contacts, saves; returns the detail screen it opens. */
	private static GroupItemDetailActivity save(GroupEditDetailActivity edit, String name, String... contacts) throws InterruptedException {
		// Contacts are toggled before the name is set; a contact already selected is unselected by
		// its tap.
		ListView buddies = list(edit, R.id.listView);
		for (String c : contacts)
			tap(buddies, row(buddies, 2, c));
		((EditText) edit.findViewById(R.id.groupName)).setText(name);
		edit.findViewById(R.id.saveButton).performClick();
		// Save is expected to start the detail screen.
		return next(edit, GroupItemDetailActivity.class);
	}

	@Test
	public void createRenameChatHideAndDeleteAGroup() throws Exception {
		GroupItemListActivity groups = Robolectric.buildActivity(GroupItemListActivity.class).setup().get();
		ListView list = list(groups, android.R.id.list);
		// Finds the account header row by its text in column 1.
		int header = row(list, 1, "OCS - carol");
		// Header rows and group rows are recycled apart.
		assertNotEquals(list.getAdapter().getItemViewType(header), list.getAdapter().getItemViewType(row(list, 1, "Friends")));
		// The header row opens nothing; its Add Group button opens the editor.
		tap(list, header);
		assertNull(shadowOf(groups).getNextStartedActivity());
		// A freshly built header row is used; its status button carries the Add Group action.
		list.getAdapter().getView(header, null, list).findViewById(R.id.myStatusButton).performClick();

		GroupItemDetailActivity detail = save(next(groups, GroupEditDetailActivity.class), "Lunch", "Alice Archer", "Bob Baker");
		// Substring match on the server's description, with members listed by address in this
		// order.
		assertTrue(App.await(() -> server.describe("carol").contains("group Lunch: [alice@example.com, bob@example.com]"), 5000));
		ListView members = list(detail, R.id.listView);
		assertEquals(2, members.getAdapter().getCount());

		// Rename: the group is replaced under the new name with the same members.
		detail.findViewById(R.id.editButton).performClick();
		// No contacts are passed, so membership is left as it was and only the name changes.
		detail = save(next(detail, GroupEditDetailActivity.class), "Lunch Club");
		assertTrue(App.await(() -> server.describe("carol").contains("group Lunch Club: [alice@example.com, bob@example.com]"), 5000));
		assertFalse(server.describe("carol").contains("group Lunch:"));
		// The key comes from the new detail screen's intent, so it names the group after the
		// rename.
		long groupKey = detail.getIntent().getLongExtra("item_group_key", 0);
		assertEquals("Lunch Club", GroupName.getGroupName(groupKey).name);

		// Chat with all members: a group room; with one selected member: that contact's room.
		members = list(detail, R.id.listView);
		detail.findViewById(R.id.chatButton).performClick();
		// With no member selected, the chat button opens a group room whose id starts with
		// "conf:".
		long room = shadowOf(detail).getNextStartedActivity().getLongExtra("arg_chat_room_key", 0);
		assertTrue(ChatRooms.getRoomId(room).startsWith("conf:"));
		tap(members, row(members, 2, "Alice Archer"));
		assertEquals("Send Message to 1 selected member", ((TextView) detail.findViewById(R.id.chatButton)).getText().toString());
		detail.findViewById(R.id.chatButton).performClick();
		room = shadowOf(detail).getNextStartedActivity().getLongExtra("arg_chat_room_key", 0);
		assertEquals("sip:alice@example.com", ChatRooms.getRoomId(room));

		detail.findViewById(R.id.hideButton).performClick();
		assertEquals(1, GroupName.getGroupName(groupKey).displayProp);
		assertEquals("Lunch Club (hidden)", ((TextView) detail.findViewById(R.id.groupName)).getText().toString());
		// The condition never holds, so this simply waits 300 ms, giving the group list time to
		// requery before its cursor is read.
		App.await(() -> false, 300);
		Cursor c = (Cursor) list.getAdapter().getItem(row(list, 1, "Lunch Club"));
		// Column 2 of the group list cursor holds the same flag that hide set in displayProp.
		assertEquals(1, c.getInt(2));
		// Tapping the group in the list opens its own detail screen.
		tap(list, row(list, 1, "Lunch Club"));
		// The list passes the group key under the same extra name the detail screen reads.
		assertEquals(groupKey, shadowOf(groups).getNextStartedActivity().getLongExtra("item_group_key", 0));

		detail.findViewById(R.id.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		assertNull(GroupName.getGroupName(groupKey));
		// The member list empties while Alice is still checked, and lays out again without failing.
		ListView gone = members;
		// Polled because the member list reloads asynchronously after the delete; the copy into
		// gone gives the lambda an effectively final variable.
		assertTrue(App.await(() -> gone.getAdapter().getCount() == 0, 5000));
		// Forces a layout pass on a list that is now empty while a row is still checked.
		gone.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(App.await(() -> !server.describe("carol").contains("group Lunch Club"), 5000));
	}

	@Test
	public void saveNeedsANameAndAContactAndSameNameEditsOnlyMembership() throws Exception {
		// Opens the editor directly, with the account key as its only extra.
		Intent add = new Intent(RuntimeEnvironment.getApplication(), GroupEditDetailActivity.class)
				.putExtra("item_acct_key", Account.findByTypeAndUser("ocs", "carol").acctKey);
		GroupEditDetailActivity edit = Robolectric.buildActivity(GroupEditDetailActivity.class, add).setup().get();
		ListView buddies = list(edit, R.id.listView);
		// With an empty name, save shows the name error first; with a name but no contact it shows
		// the contact error; neither closes the editor.
		edit.findViewById(R.id.saveButton).performClick();
		assertEquals("You must specify the Group Name", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		((EditText) edit.findViewById(R.id.groupName)).setText("Trip");
		edit.findViewById(R.id.saveButton).performClick();
		assertEquals("You must select at least one Contact", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertFalse(edit.isFinishing());

		GroupItemDetailActivity detail = save(edit, "Trip", "Alice Archer");
		assertTrue(App.await(() -> server.describe("carol").contains("group Trip: [alice@example.com]"), 5000));
		detail.findViewById(R.id.editButton).performClick();
		// Tapping both contacts toggles them, so the one already in the group is unselected and
		// the other is selected, leaving only the second contact. Because the name is unchanged,
		// the group keeps its name and only its membership changes.
		save(next(detail, GroupEditDetailActivity.class), "Trip", "Alice Archer", "Bob Baker");
		assertTrue(App.await(() -> server.describe("carol").contains("group Trip: [bob@example.com]"), 5000));
		// The contact now belongs to both its earlier group and the new one.
		assertEquals(new HashSet<>(Arrays.asList("Friends", "Trip")), server.buddyGroups("carol", "bob"));
	}

	private static android.view.View pane(GroupItemListActivity groups) {
		// Idles the main looper first so pending fragment transactions land before the lookup; it
		// throws if no detail fragment is present.
		shadowOf(Looper.getMainLooper()).idle();
		return groups.getSupportFragmentManager().findFragmentById(R.id.detail_fragment).getView();
	}

	@Test
	public void twoPaneShowsEditorAndDetailBesideTheList() throws Exception {
		// Forces two-pane mode; the finally block turns it off again so later tests get the
		// single-pane layout.
		MyApplication.setTwoPaneOn(true);
		try {
			GroupItemListActivity groups = Robolectric.buildActivity(GroupItemListActivity.class).setup().get();
			ListView list = list(groups, android.R.id.list);
			list.getAdapter().getView(row(list, 1, "OCS - carol"), null, list).findViewById(R.id.myStatusButton).performClick();
			// In two-pane mode Add Group puts the editor in the side pane instead of starting a
			// screen.
			ListView buddies = (ListView) pane(groups).findViewById(R.id.listView);
			App.await(() -> buddies.getAdapter().getCount() > 0, 5000);
			tap(buddies, row(buddies, 2, "Alice Archer"));
			((EditText) pane(groups).findViewById(R.id.groupName)).setText("Desk");
			pane(groups).findViewById(R.id.saveButton).performClick();
			// After save, the same pane shows the detail with the saved name.
			assertEquals("Desk", ((TextView) pane(groups).findViewById(R.id.groupName)).getText().toString());
			assertTrue(App.await(() -> server.describe("carol").contains("group Desk: [alice@example.com]"), 5000));

			tap(list, row(list, 1, "Friends"));
			assertEquals("Friends", ((TextView) pane(groups).findViewById(R.id.groupName)).getText().toString());
			tap(list, row(list, 1, "Desk"));
			pane(groups).findViewById(R.id.deleteButton).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// In two-pane mode, deleting removes the detail fragment while the list screen stays
			// open.
			assertNull(groups.getSupportFragmentManager().findFragmentById(R.id.detail_fragment));
			assertFalse(groups.isFinishing());
			assertTrue(App.await(() -> !server.describe("carol").contains("group Desk"), 5000));
		} finally {
			MyApplication.setTwoPaneOn(false);
		}
	}
}
