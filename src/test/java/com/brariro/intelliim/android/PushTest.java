/*
 * Drives the app's push receiver with broadcasts shaped like those the push service delivers, then
 * checks the notifications, database rows and screens that result. prepare resets the app, gets
 * the test server and adds one account, whose acctId goes into chat pushes. push builds the
 * broadcast and idles the main looper, so the receiver has finished before any assertion runs. A
 * push naming a room and an account is stored as a chat message and notified under the room key. A
 * push carrying only a message is shown as notification 0, or as a dialog when a screen is in
 * front.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import imserver.ImServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private ImServer server;
	private Application app;
	private NotificationManager notifications;
	private Account account;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		account = Account.findByAcctKey(App.addAccount("carol", "carol-pw3"));
	}

	/** A push as the push service delivers it to the app's receiver. */
	private void push(String... extras) {
		// The receive action plus the app's package as category is how the push service addresses
		// the app, so the receiver's filter must match both.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come in name/value pairs: push("room", r, "acct", id) puts room=r and acct=id. An
		// odd count reads past the end and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		// The broadcast is queued on the main looper; idling it runs the receiver now, so callers
		// can assert as soon as push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads column 0 of the first row, so the query must return a row: count(*) always does, but a
	 * select on a missing room fails at getInt.
	 */
	private static int count(String sql, String... args) {
		Cursor c = DatabaseHelper.getDatabase().rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void chatPushNotifiesOpensRepliesAndMarksRead() throws Exception {
		String room = "sip:alice@example.com";
		// The text carries the sender's name before ": ". Only the part after it is stored and
		// shown, and the name becomes the title. The time extra is in seconds.
		push("room", room, "acct", Long.toString(account.acctId), "message", "Alice Archer: Are you there?", "sound", "chime.mp3",
				"sequence", "900001", "time", Long.toString(System.currentTimeMillis() / 1000), "contactId", room);
		long roomKey = ChatRooms.findRoomKey(account.acctKey, room);
		assertEquals(1, count("select count(*) from ChatMessage where chatRoomKey=? and message=?", Long.toString(roomKey), "Are you there?"));
		// The notification ID is the room key cast to int.
		Notification n = shadowOf(notifications).getNotification((int) roomKey);
		assertEquals("Alice Archer", shadowOf(n).getContentTitle().toString());
		assertEquals("Are you there?", shadowOf(n).getContentText().toString());
		// The account's chosen sound plays, not the system's default one.
		assertEquals(MyBroadcastReceiver.getSoundUri(app, "chime.mp3"), n.sound);
		// With the DEFAULT_SOUND bit clear, the system's default sound is not requested as well as
		// the account's file.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ConversationListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(roomKey, open.getLongExtra("arg_chat_room_key", 0));
		assertEquals("Reply", n.actions[0].title.toString());
		assertEquals("Mark as Read", n.actions[1].title.toString());
		assertEquals(1, count("select hasNewMessage from ChatRoom where roomKey=?", Long.toString(roomKey)));

		// Mark as Read: the room's new-message flag is cleared.
		Robolectric.buildActivity(MyBroadcastReceiver.MarkReadActivity.class, shadowOf(n.actions[1].actionIntent).getSavedIntent()).setup();
		assertEquals(0, count("select hasNewMessage from ChatRoom where roomKey=?", Long.toString(roomKey)));
		// Marking the room read also cancels its notification.
		assertNull(shadowOf(notifications).getNotification((int) roomKey));

		// Reply from the notification: the text goes to the server, to alice.
		Robolectric.buildActivity(MyBroadcastReceiver.MyReplyActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).setup();
		AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(reply).getView()).setText("On my way");
		reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Delivery to the server is asynchronous, so this polls for up to 5 s. The line names the
		// sender by the account's address.
		assertTrue(App.await(() -> server.messages("alice").contains("carol@example.org carol@example.org: On my way"), 5000));
	}

	@Test
	public void systemPushShowsItsTextAsNotificationOrInTheScreenInFront() throws Exception {
		// With no room or acct extras, the receiver treats the push as a system notice.
		push("message", "Service will restart at 22:00.");
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Service will restart at 22:00.", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AccountSettingsActivity.class.getName(), open.getComponent().getClassName());
		// The notice opens account settings, and the text travels in args_error_message.
		assertEquals("Service will restart at 22:00.", open.getStringExtra("args_error_message"));

		// With a screen in front, the text shows in a dialog there instead.
		assertFalse(MyApplication.isAppVisible());
		// Once a screen is visible, the next notice goes to a dialog on that screen instead of a
		// notification.
		App.launch();
		assertTrue(MyApplication.isAppVisible());
		push("message", "Maintenance is over.");
		assertEquals("Maintenance is over.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
