/*
 * Robolectric tests of sending photos and invite links through chat rooms. They cover a room's
 * action menu sending an invite link, a received photo URL being fetched into the message once the
 * room opens, and another app's ACTION_SEND image being forwarded to contacts the user picks. Each
 * test starts from App.prepare(), creates accounts with App.addAccount, and then polls the
 * ChatMessage table through last() with App.await until the server side has acted. jpeg() builds
 * known image bytes, so what lands in the database can be compared byte for byte or by decoded
 * width.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatMessages;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatSharingTest {
	@Before
	public void prepare() throws Exception {
		App.prepare();
	}

	/**
	 * Produces a 40x30 JPEG filled with one colour at quality 90; the forward test later checks
	 * for the width 40 after decoding.
	 */
	private static byte[] jpeg(int color) {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The room's last message: text, sequence (0 until the server took it), image. */
	private static Object[] last(long roomKey) {
		// Ordering by messageKey descending puts the newest message first for moveToFirst; an
		// empty room yields {null, 0L, null}, so a caller's sequence check reads 0 instead of
		// failing on a missing row.
		try (Cursor c = DatabaseHelper.getDatabase().rawQuery("select message, sequence, image from ChatMessage where chatRoomKey=? order by messageKey desc",
				new String[] { Long.toString(roomKey) })) {
			return c.moveToFirst() ? new Object[] { c.getString(0), c.getLong(1), c.getBlob(2) } : new Object[] { null, 0L, null };
		}
	}

	private static ChatScreenActivity openRoom(long roomKey) {
		// ChatScreenActivity takes its room from the chatRoomKey extra; setup() runs create, start
		// and resume, so the view and anything the screen starts on opening exist before this
		// returns.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatScreenActivity.class).putExtra("chatRoomKey", roomKey);
		return Robolectric.buildActivity(ChatScreenActivity.class, intent).setup().get();
	}

	@Test
	public void inviteLinkFromTheRoomsActionMenu() throws Exception {
		long carol = App.addAccount("carol", "carol-pw3");
		assertNotEquals(0, carol);
		long room = ChatRooms.createRoom(carol, "sip:alice@example.com", true);
		ChatScreenActivity screen = openRoom(room);
		screen.findViewById(R.id.actionButton).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu entry is found by its visible label rather than a fixed index; if no label
		// matches, invite stays -1.
		int invite = -1;
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if ("Send Link for Intelli IM".equals(menu.getListView().getItemAtPosition(i).toString()))
				invite = i;
		shadowOf(menu).clickOnItem(invite);
		// A positive sequence means the server took the message, so the text is checked only after
		// that.
		assertTrue(App.await(() -> (Long) last(room)[1] > 0, 10000));
		assertTrue(((String) last(room)[0]).startsWith("I am using Intelli IM. Here are the links for Android: http"));
	}

	@Test
	public void chatPhotoIsDownloadedAndShown() throws Exception {
		long bob = App.addAccount("bob@example.com", "bob-pw2");
		// a photo from carol comes to bob as its URL; the open room fetches it into the message
		long carol = App.addAccount("carol", "carol-pw3");
		byte[] chatPhoto = jpeg(Color.RED);
		Account c = Account.findByAcctKey(carol);
		ChatMessages.sendPhotoMessage(ChatRooms.createRoom(carol, "sip:bob@example.com", false), c.myContactKey, c.acctId, "sip:bob@example.com", chatPhoto);
		// The receiving account's room is keyed by the sender's full id and appears only once the
		// message has been delivered to it.
		assertTrue(App.await(() -> ChatRooms.findRoomKey(bob, "sip:carol@example.org") > 0, 10000));
		long room = ChatRooms.findRoomKey(bob, "sip:carol@example.org");
		// The stored text must be a photo URL before the room is opened; the image column is then
		// expected to fill only after openRoom.
		assertTrue(App.await(() -> ChatMessages.isPhotoUrl(String.valueOf(last(room)[0])), 10000));
		openRoom(room);
		assertTrue(App.await(() -> last(room)[2] != null, 10000));
		// Byte-for-byte equality shows the downloaded image is stored exactly as it was sent.
		assertArrayEquals(chatPhoto, (byte[]) last(room)[2]);
	}

	/** A share from another app: ACTION_SEND image/jpeg, with a photo as EXTRA_STREAM or without one. */
	private static ForwardPhotoActivity share(boolean withPhoto) throws Exception {
		// The file is written even when withPhoto is false, so the two cases differ only in
		// whether EXTRA_STREAM carries its Uri.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(Color.GREEN));
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		if (withPhoto)
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		return Robolectric.buildActivity(ForwardPhotoActivity.class, send).setup().get();
	}

	/** Checks the account's contacts with these ids in the list, as the user taps them. */
	private static void pick(ForwardPhotoActivity forward, long acctKey, String... ids) throws Exception {
		ListView list = forward.findViewById(R.id.listView);
		// Waits for the list to reach three rows so the clicks below find the rows they look for.
		assertTrue(App.await(() -> list.getAdapter().getCount() == 3, 10000));
		for (String id : ids)
			for (int i = 0; i < list.getCount(); i++)
				if (list.getAdapter().getItemId(i) == Contact.findContactKey(acctKey, id))
					list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	@Test
	public void photoSharedFromAnotherAppGoesToEachPickedContact() throws Exception {
		long carol = App.addAccount("carol", "carol-pw3");
		// Waiting for a roster contact makes sure contacts are stored before the share screen
		// queries them.
		assertTrue(App.await(() -> Contact.findContactKey(carol, "sip:bob@example.com") > 0, 10000));
		ForwardPhotoActivity forward = share(true);
		pick(forward, carol, "sip:alice@example.com", "sip:bob@example.com");
		assertEquals("Selected: 2 contacts", forward.getActionBar().getSubtitle().toString());
		shadowOf(forward).clickMenuItem(R.id.sendButton);
		// Idling the main looper runs the work the send posts, after which the activity is
		// expected to be finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(forward.isFinishing());

		for (String id : new String[] { "sip:alice@example.com", "sip:bob@example.com" }) {
			long room = ChatRooms.findRoomKey(carol, id);
			// Each picked contact gets its own room; a positive sequence there means the server
			// accepted the photo message.
			assertTrue(App.await(() -> (Long) last(room)[1] > 0, 10000));
			assertTrue(ChatMessages.isPhotoUrl((String) last(room)[0]));
			byte[] sent = (byte[]) last(room)[2];
			// A decoded width of 40 matches the picture jpeg() drew for the shared file.
			assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
		}
	}

	@Test
	public void shareWithoutAPhotoSendsNothing() throws Exception {
		long carol = App.addAccount("carol", "carol-pw3");
		assertTrue(App.await(() -> Contact.findContactKey(carol, "sip:bob@example.com") > 0, 10000));
		ForwardPhotoActivity forward = share(false);
		pick(forward, carol, "sip:bob@example.com");
		shadowOf(forward).clickMenuItem(R.id.sendButton);
		shadowOf(Looper.getMainLooper()).idle();
		// Without EXTRA_STREAM the screen stays open and shows a toast, and the last message must
		// not be a photo message.
		assertFalse(forward.isFinishing());
		assertEquals("Sorry, this Photo is NOT accessible\nby Intelli IM.", ShadowToast.getTextOfLatestToast());
		assertNotEquals("Sent a Photo", last(ChatRooms.findRoomKey(carol, "sip:bob@example.com"))[0]);
	}

	@Test
	public void sendWithNoContactPickedStaysOpen() throws Exception {
		// No contact is tapped, so send is refused with a toast and the screen stays open.
		ForwardPhotoActivity forward = share(true);
		shadowOf(forward).clickMenuItem(R.id.sendButton);
		assertFalse(forward.isFinishing());
		assertEquals("You must select atleast one contact", ShadowToast.getTextOfLatestToast());
	}
}
