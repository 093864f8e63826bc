/*
 * Robolectric tests that drive the account editors as a user does, against the test IM server from
 * TestServer, and check the outcome in the account database and in the server's description of
 * each user. Each test starts from App.prepare. Sign-in, lookups and server updates finish
 * asynchronously, so most checks wait with App.await, a boolean wait on a condition with a time
 * limit in milliseconds. The tests cover adding, editing and deleting OCS, Lync and Google Talk
 * accounts, refusal of malformed input, and renewing a known Google sign-in.
 */
package com.brariro.intelliim.android;

import static com.brariro.intelliim.android.AccountScreens.next;
import static com.brariro.intelliim.android.AccountScreens.signInWithGoogle;
import static com.brariro.intelliim.android.AccountScreens.tap;
import static com.brariro.intelliim.android.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.Contact;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountEditorsTest {
	private ImServer server;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		server = TestServer.get();
	}

	/** Opens the account's own editor from Account Settings, as a user does. */
	private static Activity editor(String accountName) throws Exception {
		// The editor is whichever activity Account Settings starts after tapping "Account Setting"
		// for the named account.
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		tap(settings, accountName, "Account Setting");
		return next(settings).get();
	}

	/**
	 * Presses the delete button, then the given button of the newest dialog, and waits up to 2 s
	 * for the editor to finish.
	 */
	private static void delete(Activity editor, int button) throws Exception {
		editor.findViewById(R.id.deleteButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		assertTrue(App.await(editor::isFinishing, 2000));
	}

	@Test
	public void ocsAccountIsAddedEditedAndDeleted() throws Exception {
		long key = App.addAccount("dave", "dave-pw4");
		Account dave = Account.findByAcctKey(key);
		assertNull(dave.errorMsg);
		assertTrue(Contact.findContactKey(key, "sip:alice@example.com") > 0);

		Activity edit = editor("OCS - dave");
		assertFalse(edit.findViewById(R.id.userInput).isEnabled());
		type(edit, R.id.nameInput, "Dave at work");
		type(edit, R.id.passwordInput, "dave-pw4");
		shadowOf(edit).clickMenuItem(R.id.save_button);
		// The cookie is compared with the one read before saving, so a change shows the edit went
		// through a new sign-in.
		assertTrue(App.await(() -> !dave.cookie.equals(Account.findByAcctKey(key).cookie), 10000));
		assertEquals("Dave at work", Account.findByAcctKey(key).name);
		assertNull(Account.findByAcctKey(key).errorMsg);

		// With another device on the account, "This device" leaves the account to that device.
		assertTrue(server.addDevice("dave", "ocs", "phone-2", "Other phone", "android"));
		// Waits for the device list to reach the local account row before deleting, so the delete
		// dialog runs with another device known.
		assertTrue(App.await(() -> Account.findByAcctKey(key).deviceList != null, 10000));
		delete(editor("Dave at work"), DialogInterface.BUTTON_NEUTRAL);
		assertNull(Account.findByAcctKey(key));
		// After this device leaves, only phone-2 remains listed for dave on the server.
		assertTrue(App.await(() -> server.describe("dave").contains("devices=[phone-2]"), 5000));
	}

	@Test
	public void lyncAccountFindsItsServerWhileTypingAndSignsIn() throws Exception {
		server.setLyncWebTicket(null, null, null, null);
		NewMicrosoftLyncActivity add = Robolectric.buildActivity(NewMicrosoftLyncActivity.class).setup().get();
		// Waits until the app reports a server version before typing.
		assertTrue(App.await(() -> MyApplication.getServerVersion() > 0, 20000));
		add.findViewById(R.id.emailInput).requestFocus();
		type(add, R.id.emailInput, "alice@example.com");
		// Focus moves off the email field before the wait on serverInput, which is expected to
		// fill in "sip.example.com:443" on its own.
		add.findViewById(R.id.userInput).requestFocus();
		EditText serverInput = add.findViewById(R.id.serverInput);
		assertTrue(App.await(() -> serverInput.getText().toString().equals("sip.example.com:443"), 10000));
		type(add, R.id.userInput, "example\\alice");
		type(add, R.id.passwordInput, "alice-pw1");
		shadowOf(add).clickMenuItem(R.id.save_button);
		assertTrue(add.isFinishing());
		assertTrue(App.await(() -> {
			Account a = Account.findByTypeAndUser("lync", "alice@example.com");
			return a != null && a.myContactKey != 0 && a.errorMsg == null;
		}, 20000));
		assertEquals("sip.example.com:443;example\\alice", Account.findByTypeAndUser("lync", "alice@example.com").typeData);
		assertTrue(server.describe("alice").contains("account lync"));

		delete(editor("Lync - alice@example.com"), DialogInterface.BUTTON_POSITIVE);
		assertNull(Account.findByTypeAndUser("lync", "alice@example.com"));
		assertTrue(App.await(() -> !server.describe("alice").contains("account lync"), 5000));
	}

	@Test
	public void googleTalkAccountIsAddedRenamedAndDeleted() throws Exception {
		// Gives the shadow AccountManager a Google account so the sign-in has one to offer.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new android.accounts.Account("carol@example.org", "com.google"));
		Activity add = next(signInWithGoogle()).get();
		assertEquals("Talk - carol", ((EditText) add.findViewById(R.id.nameInput)).getText().toString());
		shadowOf(add).clickMenuItem(R.id.save);
		assertTrue(App.await(() -> {
			Account a = Account.findByTypeAndUser("talk", "carol@example.org");
			return a != null && a.errorMsg == null && Contact.findContactKey(a.acctKey, "bob@example.com") > 0;
		}, 20000));

		Activity edit = editor("Talk - carol");
		type(edit, R.id.nameInput, "Carol chats");
		shadowOf(edit).clickMenuItem(R.id.save);
		// Checked right after the click with no wait, so the rename must be stored before the
		// click returns.
		assertEquals("Carol chats", Account.findByTypeAndUser("talk", "carol@example.org").name);

		delete(editor("Carol chats"), DialogInterface.BUTTON_POSITIVE);
		assertNull(Account.findByTypeAndUser("talk", "carol@example.org"));
		assertTrue(App.await(() -> !server.describe("carol").contains("account talk"), 5000));
	}

	/**
	 * Resets the dialog record so the latest dialog comes from this save, checks the editor stays
	 * open, and returns that dialog's title.
	 */
	private static String saveRefused(Activity editor, int save) {
		ShadowAlertDialog.reset();
		shadowOf(editor).clickMenuItem(save);
		assertFalse(editor.isFinishing());
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void editorsRefuseMalformedInputAndALyncUserWithoutLyncServerGetsAnError() throws Exception {
		Activity ocs = Robolectric.buildActivity(NewMicrosoftCommunicatorActivity.class).setup().get();
		type(ocs, R.id.userInput, "bob");
		type(ocs, R.id.serverInput, "cwa.example.com");
		// A user name without "@domain" is refused before the server is checked.
		assertEquals("User name format error", saveRefused(ocs, R.id.save_button));
		type(ocs, R.id.userInput, "bob@example.com");
		type(ocs, R.id.serverInput, "cwa.example.com/cwa");
		assertEquals("Server name format error", saveRefused(ocs, R.id.save_button));

		Activity lync = Robolectric.buildActivity(NewMicrosoftLyncActivity.class).setup().get();
		assertTrue(App.await(() -> MyApplication.getServerVersion() > 0, 20000));
		type(lync, R.id.emailInput, "bob");
		// With only "bob" typed, the missing password is reported first, so the password check
		// comes before the email format check.
		assertEquals("Password is missing", saveRefused(lync, R.id.save_button));
		type(lync, R.id.passwordInput, "bob-pw2");
		assertEquals("Email format error", saveRefused(lync, R.id.save_button));
		// None of the refused saves created an account.
		assertTrue(Account.listAccounts(false).isEmpty());

		type(lync, R.id.emailInput, "bob@example.com");
		shadowOf(lync).clickMenuItem(R.id.save_button);
		// String.valueOf turns a null errorMsg into "null", so the wait keeps going until the
		// failed server lookup sets a message.
		assertTrue(App.await(() -> String.valueOf(Account.findByTypeAndUser("lync", "bob@example.com").errorMsg).startsWith("Server name is not correct."), 10000));
	}

	@Test
	public void googleSignInWithoutAGoogleAccountFailsAndAgainForAKnownAccountRenewsItsSignIn() throws Exception {
		// With no Google account on the device, the sign-in ends in a toast and no account.
		signInWithGoogle();
		assertTrue(ShadowToast.showedToast("Google Talk add failed"));
		assertTrue(Account.listAccounts(false).isEmpty());

		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new android.accounts.Account("carol@example.org", "com.google"));
		Activity add = next(signInWithGoogle()).get();
		shadowOf(add).clickMenuItem(R.id.save);
		assertTrue(App.await(() -> Account.findByTypeAndUser("talk", "carol@example.org").cookie != null, 20000));
		String cookie = Account.findByTypeAndUser("talk", "carol@example.org").cookie;

		// A second sign-in for the same address starts no editor, replaces the cookie, and keeps a
		// single account without an error.
		GTalkLoginActivity again = signInWithGoogle();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(App.await(() -> !cookie.equals(Account.findByTypeAndUser("talk", "carol@example.org").cookie), 10000));
		assertEquals(1, Account.listAccounts(false).size());
		assertNull(Account.findByTypeAndUser("talk", "carol@example.org").errorMsg);
	}
}
