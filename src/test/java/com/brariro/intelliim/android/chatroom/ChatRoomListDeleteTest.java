/*
 * Checks that checking a row in the conversation list starts the multi-choice action mode, and
 * that its Delete item removes only the checked room from both the database and the list. Two
 * rooms are created for a new account before the activity starts. The test then waits for the
 * first section's fragment to list them.
 */
package com.brariro.intelliim.android.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.widget.ListView;

import com.brariro.intelliim.android.ConversationListActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomListDeleteTest {
	@Before
	public void prepare() throws Exception {
		App.prepare();
	}

	/**
	 * Column 6 of the list's cursor holds the room key. Returns the room's position, or -1 when it
	 * is absent.
	 */
	private static int find(ListView list, long roomKey) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Cursor) list.getAdapter().getItem(i)).getLong(6) == roomKey)
				return i;
		return -1;
	}

	@Test
	public void longPressModeDeletesTheCheckedConversations() throws Exception {
		long acctKey = App.addAccount("bob@example.com", "bob-pw2");
		assertNotEquals(0, acctKey);
		long alice = ChatRooms.createRoom(acctKey, "sip:alice@example.com", true);
		long carol = ChatRooms.createRoom(acctKey, "sip:carol@example.org", true);

		ConversationListActivity activity = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
		// A one-element array lets the lambda hand back the list it finds.
		ListView[] list = new ListView[1];
		assertTrue(App.await(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (f instanceof ChatRoomListFragment && f.getArguments().getInt("args_section_number") == 0)
					list[0] = ((ChatRoomListFragment) f).getListView();
			// Waits until the loader has delivered the later-created room, so both rooms are
			// listed.
			return list[0] != null && find(list[0], carol) >= 0;
		}, 10000));

		// a long press checks the row and starts the action mode; its Delete item removes the room
		list[0].setItemChecked(find(list[0], alice), true);
		// ListView keeps its action mode in a private field, so it is read by reflection.
		ActionMode mode = ReflectionHelpers.getField(list[0], "mChoiceActionMode");
		assertNotNull(mode);
		// The mode's title is the number of checked rows.
		assertEquals("1", mode.getTitle().toString());
		assertTrue(mode.getMenu().performIdentifierAction(R.id.deleteButton, 0));

		// getRoomId returns null once the room is deleted.
		assertNull(ChatRooms.getRoomId(alice));
		assertEquals("sip:carol@example.org", ChatRooms.getRoomId(carol));
		// The list reloads asynchronously after the delete.
		assertTrue(App.await(() -> find(list[0], alice) < 0, 5000));
		assertTrue(find(list[0], carol) >= 0);
		// The action mode ends once the delete is done.
		assertNull(ReflectionHelpers.getField(list[0], "mChoiceActionMode"));
	}
}
