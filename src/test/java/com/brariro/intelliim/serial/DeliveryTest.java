package com.brariro.intelliim.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.brariro.intelliim.android.ChatScreenActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's replies as the app's handlers store them, between two accounts added in the app:
 * rosters with presence, a sign-in's presence, and a message waiting for an account's sign-in
 * (ChatRoomTest has the one delivered at once).
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
	private Activity app;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		app = App.launch();
	}

	/** One row of the database as strings; null if there is none. */
	private static String[] row(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = String.valueOf(args[i]);
		try (Cursor c = DatabaseHelper.getDatabase().rawQuery(sql, a)) {
			if (!c.moveToFirst())
				return null;
			String[] r = new String[c.getColumnCount()];
			for (int i = 0; i < r.length; i++)
				r[i] = c.getString(i);
			return r;
		}
	}

	@Test
	public void rosterPresenceAndItsChangesReachTheOtherAccount() throws Exception {
		long bob = App.addAccount("bob@example.com", "bob-pw2");
		long carol = App.addAccount("carol@example.org", "carol-pw3");
		String sql = "select status, note, name, isBuddy from Contact where acctKey=? and contactId=?";
		// Carol's roster: Bob with his details, and in her group Friends.
		assertEquals("Bob Baker", row(sql, carol, "sip:bob@example.com")[2]);
		assertEquals("Friends", row("select g.name from ContactGroup g join Contact c on g.contactKey=c.contactKey"
				+ " where c.acctKey=? and c.contactId=?", carol, "sip:bob@example.com")[0]);
		// Carol signing in (away, with her note) reached Bob's roster.
		assertTrue(App.await(() -> "6".equals(row(sql, bob, "sip:carol@example.org")[0]), 10000));
		assertEquals("Back at 3pm", row(sql, bob, "sip:carol@example.org")[1]);
	}

	@Test
	public void messageWrittenBeforeTheOtherAccountIsAddedWaitsForItsSignIn() throws Exception {
		long alice = App.addAccount("alice@example.com", "alice-pw1");
		String text = "Lunch at one? " + System.nanoTime();
		long room = ChatRooms.createRoom(alice, "sip:bob@example.com", true);	// as the new chat dialog does
		Activity chat = Robolectric.buildActivity(ChatScreenActivity.class,
				new Intent(app, ChatScreenActivity.class).putExtra("chatRoomKey", room)).setup().get();
		((EditText) chat.findViewById(R.id.sendMessage)).setText(text);
		chat.findViewById(R.id.sendButton).performClick();
		String stored = "select m.sequence, c.contactId, r.roomId from ChatMessage m join ChatRoom r on m.chatRoomKey=r.roomKey"
				+ " join Contact c on m.contactKey=c.contactKey where r.acctKey=? and m.message=?";
		// Confirmed by the server with its sequence.
		assertTrue(App.await(() -> !"0".equals(row(stored, alice, text)[0]), 10000));

		long bob = App.addAccount("bob@example.com", "bob-pw2");
		assertTrue(App.await(() -> row(stored, bob, text) != null, 10000));
		assertEquals("sip:alice@example.com", row(stored, bob, text)[1]);	// from Alice
		assertEquals("sip:alice@example.com", row(stored, bob, text)[2]);	// in Bob's room with her
		assertNotEquals(row(stored, alice, text)[0], row(stored, bob, text)[0]);
	}
}
