/*
 * Works chat rooms on screen between two accounts of the same app, alice and bob, both added in
 * prepare after the app is launched, so a message from one arrives in the other's room through the
 * test server. Helpers open a room's screen by chatRoomKey and type or send in it. They read the
 * outcome from the ChatMessage table, where a positive sequence means the server confirmed the
 * message, or from list rows as the adapter binds them. Server replies arrive asynchronously, so
 * checks wait through App.await, and the main looper is idled after taps whose work is posted.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.serial.SocketConnection;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.HostMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Issue 4 jobs 3-7: a chat room as the user works it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
	/**
	 * The contact ids under which each side stores the other, used to create and find one-to-one
	 * rooms.
	 */
	static final String ALICE_ID = "sip:alice@example.com", BOB_ID = "sip:bob@example.com";
	long alice, bob;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		HostMedia.registerAppSounds();
		App.launch();
		alice = App.addAccount("alice", "alice-pw1");
		bob = App.addAccount("bob@example.com", "bob-pw2");
	}

	static ActivityController<ChatScreenActivity> open(long roomKey) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatScreenActivity.class).putExtra("chatRoomKey", roomKey);
		return Robolectric.buildActivity(ChatScreenActivity.class, intent).setup();
	}

	static ChatRoomFragment room(Activity screen) {
		// The room is the fragment held in android.R.id.content of the screen's support fragment
		// manager; row() reads its messageList.
		return (ChatRoomFragment) ((ChatScreenActivity) screen).getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	static void type(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.sendMessage)).setText(text);
	}

	static void send(Activity screen, String text) {
		type(screen, text);
		screen.findViewById(R.id.sendButton).performClick();
	}

	/** How the room stores a text: "seq" once the server confirmed it, "0" while not, "" if absent. */
	static String sent(long roomKey, String text) {
		// The text is a LIKE pattern, so callers can put % where the text varies; only the first
		// matching row decides the result.
		Cursor c = DatabaseHelper.getDatabase().rawQuery("select sequence from ChatMessage where chatRoomKey=? and message like ?",
				new String[] { Long.toString(roomKey), text });
		String out = !c.moveToNext() ? "" : c.getLong(0) > 0 ? "seq" : "0";
		c.close();
		return out;
	}

	static int confirmedPhotos(long roomKey) {
		// Counts the photos the server confirmed in a room: rows with a sequence, a stored image
		// and a message that is an https URL of the form .../file/t....jpg; tests compare this
		// count with one taken before sending.
		Cursor c = DatabaseHelper.getDatabase().rawQuery("select count(*) from ChatMessage where chatRoomKey=? and sequence>0 and image not null"
				+ " and message like 'https://%/file/t%.jpg'", new String[] { Long.toString(roomKey) });
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** The row of the room's message list whose stored text starts so, bound as the list shows it. */
	static View row(Activity screen, String text) throws Exception {
		return row(screen, text, null);
	}

	/** The same, bound into a row the list reuses (scrolled out of sight), as the list does while scrolling. */
	static View row(Activity screen, String text, View reuse) throws Exception {
		ListView list = room(screen).messageList;
		// The index sits in a one-element array so that the lambda can set it; the loop keeps the
		// last row whose column 3 starts with the text, and polling gives the row time to appear
		// in the list.
		int[] at = { -1 };
		App.await(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (((Cursor) list.getAdapter().getItem(i)).getString(3).startsWith(text))
					at[0] = i;
			return at[0] >= 0;
		}, 5000);
		// Passing reuse as the convertView makes the adapter rebind an existing row, which shows
		// whether stale state such as click listeners or tags gets cleared.
		return list.getAdapter().getView(at[0], reuse, list);
	}

	/** Home pressed: Robolectric leaves finished activities (the account editors) started, a device stops them all. */
	static void toBackground() throws Exception {
		// MyApplication keeps its tracker in a private static field, which is read by reflection;
		// onActivityStopped(null) is called until the tracker reports that the app is in the
		// background.
		Field f = MyApplication.class.getDeclaredField("lifecycleTracker");
		f.setAccessible(true);
		AppForegroundReceiver tracker = (AppForegroundReceiver) f.get(null);
		while (!tracker.isInBackground())
			tracker.onActivityStopped(null);
	}

	static String status(Activity screen) {
		return ((TextView) screen.findViewById(R.id.statusText)).getText().toString();
	}

	static void chooseAction(Activity screen, String action) {
		screen.findViewById(R.id.actionButton).performClick();
		// The action button opens a list dialog, and the item whose text equals the action is
		// clicked by its position.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (action.equals(menu.getListView().getItemAtPosition(i).toString()))
				shadowOf(menu).clickOnItem(i);
	}

	@Test
	public void sentTextIsConfirmedAndArrivesInTheOtherAccountsRoom() throws Exception {
		long room = ChatRooms.createRoom(alice, BOB_ID, true);
		Activity screen = open(room).get();
		send(screen, "Hello Bob");
		// The sender's row gets its sequence when the server confirms it; by then bob's room with
		// alice exists and holds the same text, also confirmed.
		assertTrue(App.await(() -> sent(room, "Hello Bob").equals("seq"), 10000));
		assertEquals("seq", sent(ChatRooms.findRoomKey(bob, ALICE_ID), "Hello Bob"));
		assertEquals("Hello Bob", ((TextView) row(screen, "Hello Bob").findViewById(R.id.messageView)).getText().toString());
		// in front, a message for a room that is not open: a toast
		assertTrue(App.await(() -> "Alice Archer: Hello Bob".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void newMessageInTheBackgroundPostsNotification() throws Exception {
		long room = ChatRooms.createRoom(bob, ALICE_ID, true);
		ActivityController<ChatScreenActivity> screen = open(room);
		// The open screen is paused and stopped and the app is pushed to the background before
		// alice sends, so the message has to be announced by a notification.
		screen.pause().stop();
		toBackground();
		ConversationListTest.sendAs(alice, BOB_ID, "Are you there?");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's id is the room key cast to int.
		assertTrue(App.await(() -> shadowOf(nm).getNotification((int) room) != null, 10000));
	}

	@Test
	public void undeliveredMessageShowsNotDeliveredAndRetryResendsIt() throws Exception {
		long room = ChatRooms.createRoom(alice, BOB_ID, true);
		Activity screen = open(room).get();
		// A keep-alive of 0 lets the connection lapse; the test waits until it is inactive before
		// sending, so the message is stored unconfirmed.
		SocketConnection.extendKeepAlive(0);
		assertTrue(App.await(() -> !SocketConnection.isActive(), 10000));
		send(screen, "Offline note");
		SocketConnection.connectAsync();
		assertTrue(App.await(SocketConnection::isActive, 10000));
		// The fixed 500 wait gives the reconnect time to resend on its own; the sequence still
		// being 0 afterwards shows the message is resent only on request.
		App.await(() -> false, 500);
		assertEquals("0", sent(room, "Offline note"));
		View row = row(screen, "Offline note");
		assertEquals(View.VISIBLE, row.findViewById(R.id.notDeliveredText).getVisibility());
		// Tapping the undelivered row opens a popup, and its Try again item is fired through the
		// listener that the shadow exposes.
		row.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.tryAgainAction));
		assertTrue(App.await(() -> sent(room, "Offline note").equals("seq"), 10000));
		assertEquals("seq", sent(ChatRooms.findRoomKey(bob, ALICE_ID), "Offline note"));
		// the row, reused for the message now delivered, offers no retry
		assertFalse(row(screen, "Offline note", row).hasOnClickListeners());
	}

	@Test
	public void typingShowsOnTheOtherSideAndStatusLineShowsPresence() throws Exception {
		Activity alicesScreen = open(ChatRooms.createRoom(alice, BOB_ID, true)).get();
		Activity bobsScreen = open(ChatRooms.createRoom(bob, ALICE_ID, true)).get();
		// A fixed 300 wait lets alice's presence reach bob's screen before its status line is
		// read.
		App.await(() -> false, 300);
		assertEquals("Alice Archer is Available", status(bobsScreen));
		type(alicesScreen, "I am typing");
		// Alice's typed text shows as typing on bob's side, and clearing her box returns bob's
		// line to her presence.
		assertTrue(App.await(() -> status(bobsScreen).equals("Typing: Alice Archer"), 10000));
		type(alicesScreen, "");
		assertTrue(App.await(() -> status(bobsScreen).equals("Alice Archer is Available"), 10000));
	}

	@Test
	public void groupRoomListsAndAddsParticipants() throws Exception {
		// The group starts with bob only; after the first message, bob's account has a room under
		// the group's room id.
		long group = ChatRooms.createGroupRoom(alice, new long[] { Contact.findContactKey(alice, BOB_ID) }, true);
		ChatScreenActivity screen = open(group).get();
		assertTrue(status(screen).startsWith("Group: "));
		send(screen, "Team meeting");
		String conf = ChatRooms.getRoomId(group);
		assertTrue(App.await(() -> ChatRooms.findRoomKey(bob, conf) != 0, 10000));
		shadowOf(screen).clickMenuItem(R.id.addParticipantButton);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// ConversationListTest.check picks Carol Chen in the dialog's list before Add is pressed;
		// the looper idle lets the add finish.
		ConversationListTest.check((ListView) shadowOf(pick).getView(), "Carol Chen");
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long carol = Contact.findContactKey(alice, "sip:carol@example.org");
		assertTrue(ChatRooms.getGroupParticipants(group).contains(carol));
		long bobsGroup = ChatRooms.findRoomKey(bob, conf);
		// Bob learns of the new participant through a confirmed system message in his copy of the
		// room, and his participant list gains his own contact for carol.
		assertTrue(App.await(() -> sent(bobsGroup, "Alice Archer added Carol Chen").equals("seq"), 10000));
		assertTrue(ChatRooms.getGroupParticipants(bobsGroup).contains(Contact.findContactKey(bob, "sip:carol@example.org")));
		shadowOf(screen).clickMenuItem(R.id.contactDetails);
		// After carol joins bob, the title of alice's details dialog counts two participants.
		assertEquals("Participants (2)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // saving decodes the file, as a device does
	public void pickedPhotoIsSentShownPagedAndSaved() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A 40x30 JPEG is encoded in memory and served for a content URI; the supplier returns a
		// new stream on each open, so the photo can be read more than once.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri photo = Uri.parse("content://com.example.gallery/photos/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo,
				() -> new ByteArrayInputStream(jpeg.toByteArray()));
		long room = ChatRooms.createRoom(alice, BOB_ID, true);
		ChatScreenActivity screen = open(room).get();
		int before = confirmedPhotos(room);
		chooseAction(screen, "Choose Photo to Send");
		// Choosing the photo action starts a pick for a result, which the test answers with the
		// content URI, as a gallery would.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send photo?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// before is taken first so that photos already confirmed in the room do not count; exactly
		// one more must be confirmed.
		assertTrue(App.await(() -> confirmedPhotos(room) == before + 1, 10000));
		// The confirmed photo's row is the one whose text starts with its https URL, and its image
		// must be loaded.
		ImageView image = row(screen, "https://").findViewById(R.id.imageView);
		assertNotNull(image.getDrawable());
		image.performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
		// The viewer pages through the room's photos, so with one photo its subtitle reads "1/1";
		// the await allows time for loading, and the assert after it reports the actual value if
		// it differs.
		App.await(() -> "1/1".equals(String.valueOf(viewer.getActionBar().getSubtitle())), 5000);
		assertEquals("1/1", viewer.getActionBar().getSubtitle().toString());
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs(); // there on a device
		shadowOf(viewer).clickMenuItem(R.id.saveButton);
		assertEquals("Save Complete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedLocationIsSentAndShownAsLocation() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		long room = ChatRooms.createRoom(alice, BOB_ID, true);
		ChatScreenActivity screen = open(room).get();
		chooseAction(screen, "Send My Location");
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyLocationActivity.class.getName(), intent.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(MyLocationActivity.class, intent).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.78);
		fix.setLongitude(-89.65);
		fix.setTime(System.currentTimeMillis());
		// A GPS fix is simulated on the map screen's location manager, and the looper is idled so
		// the screen has the fix before Send is pressed.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(map).clickMenuItem(R.id.sendButton);
		// The % in the LIKE pattern covers the text between the prefix and the maps link, which
		// carries the fix's 39.78,-89.65.
		assertTrue(App.await(() -> sent(room, "My location: % http://maps.google.com/maps?q=39.78,-89.65").equals("seq"), 10000));
		TextView text = row(screen, "My location: ").findViewById(R.id.messageView);
		assertTrue(text.getText().toString().startsWith("My location:"));
		// The text's tag holds a geo URI with zoom 14 and a "(Me)" label for the same point.
		assertEquals("geo:39.78,-89.65?z=14&q=39.78,-89.65(Me)", text.getTag());
		// the location's row, reused for a plain text, no longer opens the location
		send(screen, "Plain words");
		assertNull(row(screen, "Plain words", (View) text.getParent()).findViewById(R.id.messageView).getTag());
	}

	@Test
	public void actionAskedWithoutPermissionGoesOnOnceGranted() throws Exception {
		ChatScreenActivity screen = open(ChatRooms.createRoom(alice, BOB_ID, true)).get();
		chooseAction(screen, "Send My Location");
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		// Taking the permission screen's intent off the queue leaves the location screen as the
		// next started activity.
		shadowOf(screen).getNextStartedActivity(); // the system's permission screen
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The answer goes back with the request code and permissions the screen asked with, as the
		// system would return them.
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(MyLocationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview decodes the file, as a device does
	public void cameraPhotoIsSentWhereACameraResolves() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Capture";
		// Registering a ResolveInfo for ACTION_IMAGE_CAPTURE makes a camera app resolve for the
		// Take Photo action.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs(); // there on a device
		long room = ChatRooms.createRoom(alice, BOB_ID, true);
		ChatScreenActivity screen = open(room).get();
		int before = confirmedPhotos(room);
		chooseAction(screen, "Take Photo to Send");
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test does the camera's work itself: it writes a JPEG to the file URI that the app
		// passed as EXTRA_OUTPUT, and the result it returns carries no data.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
		// The positive button of the dialog shown after the capture sends the photo.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(App.await(() -> confirmedPhotos(room) == before + 1, 10000));
	}
}
