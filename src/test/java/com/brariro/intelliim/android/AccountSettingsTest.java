/*
 * Drives the account settings screen under Robolectric against the test server. One test checks
 * the summaries each account group shows and which screen every row opens. The other adds a first
 * account from the screen and checks that the screen closes once the server has signed the account
 * in. Rows are found by group title and row title through the shared AccountScreens steps, so
 * renaming a group or a row breaks these tests.
 */
package com.brariro.intelliim.android;

import static com.brariro.intelliim.android.AccountScreens.next;
import static com.brariro.intelliim.android.AccountScreens.pref;
import static com.brariro.intelliim.android.AccountScreens.tap;
import static com.brariro.intelliim.android.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	@Before
	public void prepare() throws Exception {
		App.prepare();
	}

	/**
	 * String.valueOf turns a missing summary into the text "null" instead of throwing, so a wrong
	 * summary shows up as a failed assertEquals rather than as an exception.
	 */
	private static String summary(AccountSettingsActivity s, String group, String title) {
		return String.valueOf(pref(s, group, title).getSummary());
	}

	/** Taps the row and returns the intent of the screen it opens. */
	private static Intent opens(AccountSettingsActivity s, String group, String title) {
		// getNextStartedActivity takes the next started intent off the queue, so each call must
		// follow its own tap; the screen it names is never actually started.
		tap(s, group, title);
		return shadowOf(s).getNextStartedActivity();
	}

	@Test
	public void accountsShowTheirStateAndOpenTheirSettingsAndTheAddScreens() throws Exception {
		long bob = App.addAccount("bob@example.com", "bob-pw2");
		Activity add = Robolectric.buildActivity(NewMicrosoftCommunicatorActivity.class).setup().get();
		type(add, R.id.userInput, "carol");
		type(add, R.id.passwordInput, "wrong");
		type(add, R.id.serverInput, "cwa.example.org");
		shadowOf(add).clickMenuItem(R.id.save_button);
		// carol is added with a wrong password so that the settings screen has a failed account to
		// show; the wait ends once the server's error text is stored on her account.
		assertTrue(App.await(() -> "Sign-in failed: the password is not correct.".equals(Account.findByTypeAndUser("ocs", "carol").errorMsg), 10000));

		AccountSettingsActivity s = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		assertEquals("Active", summary(s, "OCS - bob@example.com", "Account Setting"));
		assertTrue(summary(s, "OCS - bob@example.com", "Subscription Options/Pricing").startsWith("Lite Service starting: "));
		assertEquals("Inactive: 15 minutes, Away: 3 minutes", summary(s, "OCS - bob@example.com", "Inactivity Timeouts"));
		assertEquals("Sign-in failed: the password is not correct.", summary(s, "OCS - carol", "Account Setting"));

		// The editor reads the key from "arg_acctKey" while the schedule screen below reads it
		// from "acctKey"; each assert uses the extra name that its screen gets.
		Intent edit = opens(s, "OCS - bob@example.com", "Account Setting");
		assertEquals(NewMicrosoftCommunicatorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(bob, edit.getLongExtra("arg_acctKey", 0));
		assertEquals(bob, opens(s, "OCS - bob@example.com", "Weekly Status Schedule").getLongExtra("acctKey", 0));
		assertEquals(GTalkLoginActivity.class.getName(), opens(s, "Add Account", "Google Talk Account").getComponent().getClassName());
		assertEquals(NewMicrosoftLyncActivity.class.getName(), opens(s, "Add Account", "Lync & OCS Account").getComponent().getClassName());
		assertEquals(NewMicrosoftCommunicatorActivity.class.getName(),
				opens(s, "Add Account", "Communicator Web Access Account").getComponent().getClassName());

		// The flag is read first so the check holds whether the tablet layout starts on or off:
		// one tap must flip it.
		boolean twoPane = MyApplication.isTwoPaneOn();
		tap(s, "Device Settings", "Use Tablet Layout");
		assertEquals(!twoPane, MyApplication.isTwoPaneOn());
	}

	@Test
	public void theFirstAccountAddedFromTheScreenClosesItOnceTheServerHasSignedItIn() throws Exception {
		ActivityController<AccountSettingsActivity> screen = Robolectric.buildActivity(AccountSettingsActivity.class).setup();
		tap(screen.get(), "Add Account", "Communicator Web Access Account");
		Activity add = next(screen.get()).get();
		// The settings screen is stopped, as it would be behind the add screen, and is restarted
		// only after save, so it is in front again by the time sign-in completes.
		screen.pause().stop();
		type(add, R.id.userInput, "carol");
		type(add, R.id.passwordInput, "carol-pw3");
		type(add, R.id.serverInput, "cwa.example.org");
		// The server answers only after the screen is back (it handles nothing while this holds its lock).
		synchronized (TestServer.get()) {
			shadowOf(add).clickMenuItem(R.id.save_button);
			screen.restart().resume();
			// While the lock is held, the account is stored but not yet signed in, which the zero
			// myContactKey of the first listed account shows.
			assertEquals(0, Account.listAccounts(false).get(0).myContactKey);
		}
		assertTrue(App.await(() -> screen.get().isFinishing(), 20000));
		assertTrue(ShadowToast.showedToast("Account is now ready for use"));
	}
}
