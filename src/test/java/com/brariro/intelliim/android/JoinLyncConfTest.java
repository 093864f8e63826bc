/*
 * Opens a conference link through the join screen in each account situation. With one conference
 * account it joins and opens the room, and an unknown meeting shows the server's error. Opened
 * offline, it returns quickly and joins once the network is back. With no account the user is sent
 * to the add-account screen, and with two accounts a chooser appears. Accounts are added through
 * their add-account screen, and the test waits for their sync before any link is opened.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.serial.SocketConnection;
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
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JoinLyncConfTest {
	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
	}

	/** Adds a Lync account on the Lync account screen, as a user does. */
	private void addLync(String email, String password) throws Exception {
		server.setLyncWebTicket(null, null, null, null);
		App.launch();
		// Waits for the launched app to report a server version above zero before the account
		// editor is opened.
		assertTrue(App.await(() -> MyApplication.getServerVersion() > 0, 20000));
		Activity editor = Robolectric.buildActivity(NewMicrosoftLyncActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.emailInput)).setText(email);
		((EditText) editor.findViewById(R.id.passwordInput)).setText(password);
		shadowOf(editor).clickMenuItem(R.id.save_button);
		// The account counts as added only once it exists and its own contact key is set.
		assertTrue(App.await(() -> {
			Account a = Account.findByTypeAndUser("lync", email);
			return a != null && a.myContactKey != 0;
		}, 20000));
	}

	/**
	 * Builds the join screen from a view intent with the link as its data, as when a link is
	 * opened; setClass targets the join screen directly.
	 */
	private static Activity open(String link) {
		return Robolectric.buildActivity(JoinLyncConfActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), JoinLyncConfActivity.class)).setup().get();
	}

	@Test
	public void meetingLinkOpensTheRoomAndAnUnknownMeetingShowsTheServersText() throws Exception {
		addLync("dave@example.net", "dave-pw4");
		String link = "conf:sip:alice@example.com;gruu;opaque=app:conf:focus:id:7QK2XJ";
		open(link);
		// The app opens the room from whichever screen is in front when the answer comes.
		Intent[] room = { null };
		// The room is started through the application, so the test polls the application's next
		// started intent rather than the join screen's.
		assertTrue(App.await(() -> (room[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
		assertEquals(ConversationListActivity.class.getName(), room[0].getComponent().getClassName());
		// The room id is the link itself.
		assertEquals(link, ChatRooms.getRoomId(room[0].getLongExtra("arg_chat_room_key", 0)));
		assertTrue(server.describe("dave").contains("conference: " + link));

		String unknown = "conf:sip:nobody@example.com;gruu;opaque=app:conf:focus:id:0000";
		open(unknown);
		// The error comes back asynchronously, so the dialog is polled for.
		assertTrue(App.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error with Join Conference", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals("The conference " + unknown + " was not found.", String.valueOf(shadowOf(dialog).getMessage()));
	}

	@Test
	public void aLinkOpenedOfflineLeavesTheScreenFreeAndJoinsOnceOnline() throws Exception {
		addLync("dave@example.net", "dave-pw4");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A keep-alive of zero and the wait for an inactive socket leave the app disconnected
		// before the network is removed.
		SocketConnection.extendKeepAlive(0);
		assertTrue(App.await(() -> !SocketConnection.isActive(), 10000));
		network.setActiveNetworkInfo(null);
		String link = "conf:sip:alice@example.com;gruu;opaque=app:conf:focus:id:7QK2XJ";
		long start = System.currentTimeMillis();
		open(link);
		// Opening the link with no network must return within five seconds instead of waiting for
		// a connection.
		assertTrue(System.currentTimeMillis() - start < 5000);
		network.setActiveNetworkInfo(online);
		// Once the saved network info is restored, the join is expected on the server within 15
		// seconds.
		assertTrue(App.await(() -> server.describe("dave").contains("conference: " + link), 15000));
	}

	@Test
	public void withoutALyncAccountTheLinkOpensTheLyncAccountScreen() throws Exception {
		Activity join = open("conf:sip:alice@example.com;gruu;opaque=app:conf:focus:id:7QK2XJ");
		// With no conference account, the join screen finishes at once and starts the add-account
		// screen; the toast appears only after the main looper runs.
		assertTrue(join.isFinishing());
		assertEquals(NewMicrosoftLyncActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Add a Lync Account to Join the Conference.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withTwoLyncAccountsTheUserPicksTheOneThatJoins() throws Exception {
		addLync("dave@example.net", "dave-pw4");
		addLync("alice@example.com", "alice-pw1");
		String link = "conf:sip:dave@example.net;gruu;opaque=app:conf:focus:id:PICK01";
		open(link);
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Select Account to Join Conference", String.valueOf(chooser.getTitle()));
		// The chooser lists accounts by their stored names, so the index is found by matching and
		// the dialog's order does not matter.
		int alice = -1;
		for (int i = 0; i < chooser.getItems().length; i++)
			if (chooser.getItems()[i].toString().equals(Account.findByTypeAndUser("lync", "alice@example.com").name))
				alice = i;
		chooser.clickOnItem(alice);
		assertTrue(App.await(() -> server.describe("alice").contains("conference: " + link), 10000));
		// Only the picked account joins; the other account's description has no such conference.
		assertFalse(server.describe("dave").contains("conference: " + link));
	}
}
