package com.brariro.intelliim.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.brariro.intelliim.android.AccountSettingsActivity;
import com.brariro.intelliim.android.ConversationListActivity;
import com.brariro.intelliim.android.MyStatusActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's connection and sign-in exchange with the server stand-in, through SocketConnection:
 * an account is added in the app, the app goes to the background (its socket closes after the
 * keep-alive) and comes back, and the MsgAccountAuthList sent on connect signs the accounts in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private ActivityController<ConversationListActivity> app;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		app = Robolectric.buildActivity(ConversationListActivity.class).setup();
	}

	/** Background until the socket is closed (then runs away), then foreground again. */
	private void leaveAndReturn(Runnable away) throws Exception {
		app.pause().stop();
		assertTrue(App.await(() -> !SocketConnection.isActive(), 15000));
		away.run();
		app.start().resume();
	}

	private static long count(String sql, long key) {
		return DatabaseUtils.longForQuery(DatabaseHelper.getDatabase(), sql, new String[] { Long.toString(key) });
	}

	@Test
	public void heldAccountSignsInWithItsCookieOnReconnect() throws Exception {
		long key = App.addAccount("alice@example.com", "alice-pw1");
		Account before = Account.findByAcctKey(key);
		assertTrue(before.acctId > 0);
		assertEquals(4, count("select count(*) from Contact where acctKey=?", key));	// herself and three buddies

		leaveAndReturn(() -> { });
		// The roster comes again (a higher contacts sequence), for the same account and cookie.
		assertTrue(App.await(() -> Account.findByAcctKey(key).updSequenceContacts > before.updSequenceContacts, 20000));
		Account after = Account.findByAcctKey(key);
		assertEquals(before.cookie, after.cookie);
		assertEquals(before.acctId, after.acctId);
		assertNull(after.errorMsg);
	}

	@Test
	public void unknownCookieGetsAccountErrorAndTheAccountIsDeleted() throws Exception {
		long key = App.addAccount("alice@example.com", "alice-pw1");
		app.pause().stop();
		assertTrue(App.await(() -> !SocketConnection.isActive(), 15000));
		ContentValues cv = new ContentValues();
		cv.put("cookie", "ck-the-server-never-made");
		Account.updateAccount(cv, key);
		// The app comes back on Account Settings behind the lock screen, which lists the account
		// until the server drops it; unlocking connects.
		KeyguardManager keyguard = (KeyguardManager) app.get().getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		assertTrue(lists(settings, "OCS - alice@example.com"));
		shadowOf(keyguard).setinRestrictedInputMode(false);
		app.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));

		assertTrue(App.await(() -> Account.findByAcctKey(key) == null, 20000));
		assertEquals(0, count("select count(*) from Contact where acctKey=?", key));
		assertTrue(App.await(() -> !lists(settings, "OCS - alice@example.com"), 5000));
	}

	/** Whether the Account Settings screen shows the account's group. */
	private static boolean lists(AccountSettingsActivity settings, String account) {
		PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (account.equals(String.valueOf(screen.getPreference(i).getTitle())))
				return true;
		return false;
	}

	@Test
	public void signedOutAccountIsOfferedSignInAndSignsIn() throws Exception {
		long key = App.addAccount("dave@example.net", "dave-pw4");
		long me = Account.findByAcctKey(key).myContactKey;
		MyStatusActivity.showUpdateStatusDialog(app.get(), key);
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		status.findViewById(R.id.toggleButton5).performClick();	// Offline
		status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(App.await(() -> count("select status from Contact where contactKey=?", me) == 1, 10000));

		leaveAndReturn(() -> { });
		assertTrue(App.await(() -> ShadowAlertDialog.getLatestAlertDialog() != status, 20000));
		assertTrue(Account.findByAcctKey(key).errorMsg.startsWith("Account is Offline"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not Signed In to: OCS - dave@example.net", shadowOf(ask).getTitle().toString());

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();	// Yes: status 2 goes to the server
		assertTrue(App.await(() -> count("select status from Contact where contactKey=?", me) == 2, 10000));
		assertNull(Account.findByAcctKey(key).errorMsg);
		assertTrue(App.await(() -> "Is now ready for use".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
	}
}
