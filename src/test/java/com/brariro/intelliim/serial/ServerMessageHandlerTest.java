/*
 * Builds message lists for one signed-in account, passes them to
 * ServerMessageHandler.handleConfMessageList and reads the results back from the ChatRoom,
 * ChatMessage and Account rows. The helpers only build input or query the database, so each test
 * checks stored state, not what the handler returns.
 */
package com.brariro.intelliim.serial;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.msgs.MsgConfMessage;
import com.brariro.intelliim.msgs.MsgConfMessageList;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.HostMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules behind issue 4 jobs 3 and 5: how a received message list is stored in rooms. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessageHandlerTest {
	/**
	 * The account that each built list targets through its acctId; set anew for every test.
	 */
	Account dave;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		// Registers the app's alert sound, so a stored message's alert can open a ringtone.
		HostMedia.registerAppSounds();
		App.launch();
		// addAccount returns 0 if sign-in never finished, and findByAcctKey(0) then leaves dave
		// without a usable account.
		dave = Account.findByAcctKey(App.addAccount("dave@example.net", "dave-pw4"));
	}

	static MsgConfMessage message(long sequence, String from, String text) {
		MsgConfMessage m = new MsgConfMessage();
		m.sequence = sequence;
		// Seconds since the epoch, narrowed to int.
		m.timestamp = (int) (System.currentTimeMillis() / 1000);
		m.senderId = from;
		m.content = text;
		return m;
	}

	MsgConfMessageList list(String room, MsgConfMessage... messages) {
		MsgConfMessageList l = new MsgConfMessageList();
		l.accountId = dave.acctId;
		l.roomId = room;
		l.complete = true;
		// A mutable copy, since List.of returns an immutable list.
		l.messages = new ArrayList<>(List.of(messages));
		return l;
	}

	/**
	 * Assumes the room row exists; the result of moveToNext is not checked.
	 */
	static String title(long roomKey) {
		Cursor c = DatabaseHelper.getDatabase().rawQuery("select name from ChatRoom where roomKey=?", new String[] { "" + roomKey });
		c.moveToNext();
		String name = c.getString(0);
		c.close();
		return name;
	}

	/**
	 * Each message as text#sequence in insertion order, for example first#900101.
	 */
	static List<String> texts(long roomKey) {
		List<String> out = new ArrayList<>();
		Cursor c = DatabaseHelper.getDatabase().rawQuery("select message, sequence from ChatMessage where chatRoomKey=? order by messageKey",
				new String[] { "" + roomKey });
		while (c.moveToNext())
			out.add(c.getString(0) + "#" + c.getLong(1));
		c.close();
		return out;
	}

	static String lastMessage(long roomKey) {
		Cursor c = DatabaseHelper.getDatabase().rawQuery("select lastMessage from ChatRoom where roomKey=?", new String[] { "" + roomKey });
		c.moveToNext();
		String last = c.getString(0);
		c.close();
		return last;
	}

	@Test
	public void groupTitleNamesTheLastThreeOtherSendersAndCountsTheRest() {
		MsgConfMessageList first = list("conf:rules-1", message(900001, "sip:ann@t", "a"), message(900002, "sip:ben@t", "b"),
				message(900003, "sip:ann@t", "c"));
		first.participants = new HashMap<>();
		for (String p : new String[] { "sip:ann@t", "sip:ben@t", "sip:cat@t", "sip:dan@t" })
			first.participants.put(p, p.substring(4));
		ServerMessageHandler.handleConfMessageList(first, true);
		long room = ChatRooms.findRoomKey(dave.acctKey, "conf:rules-1");
		// a repeated sender swaps up without pushing anyone out
		assertEquals("ann@t, ben@t, +2 others", title(room));
		// All four names in the participants map are kept as group members, not only the ones that
		// sent.
		assertEquals(4, ChatRooms.getGroupParticipants(room).size());

		// one new sender (and my own message, which never counts): the others fill from the room
		ServerMessageHandler.handleConfMessageList(list("conf:rules-1", message(900004, "sip:cat@t", "d"),
				message(900005, "sip:dave@example.net", "e")), true);
		// Four participants less the three named leaves one, so the count reads +1 other in the
		// singular.
		assertEquals("cat@t, ann@t, ben@t, +1 other", title(room));
		assertEquals("Me: e", lastMessage(room));
	}

	@Test
	public void repeatedSequencesAreStoredOnceAndListedSequencesReplaced() {
		MsgConfMessageList l = list("sip:alice@example.com", message(900101, "sip:alice@example.com", "first"));
		ServerMessageHandler.handleConfMessageList(l, true);
		// The same sequence handled twice still leaves a single row.
		ServerMessageHandler.handleConfMessageList(l, true);
		long room = ChatRooms.findRoomKey(dave.acctKey, "sip:alice@example.com");
		assertEquals(List.of("first#900101"), texts(room));

		MsgConfMessageList edit = list("sip:alice@example.com", message(900101, "sip:alice@example.com", "first, edited"));
		// Listing 900101 as deleted while sending a message with that sequence replaces the stored
		// text instead of adding a second row.
		edit.deletedSequences = new ArrayList<>(List.of(900101L));
		ServerMessageHandler.handleConfMessageList(edit, true);
		assertEquals(List.of("first, edited#900101"), texts(room));
	}

	@Test
	public void onlyANotifyingListAdvancesTheMessageSequence() {
		// With the notify flag false the stored sequence stays below 990201; the call with true
		// then raises it to exactly 990202.
		ServerMessageHandler.handleConfMessageList(list("sip:alice@example.com", message(990201, "sip:alice@example.com", "x")), false);
		assertEquals(true, Account.findByAcctKey(dave.acctKey).updSequenceMessages < 990201);
		ServerMessageHandler.handleConfMessageList(list("sip:alice@example.com", message(990202, "sip:alice@example.com", "y")), true);
		assertEquals(990202, Account.findByAcctKey(dave.acctKey).updSequenceMessages);
	}
}
