/*
 * Signs accounts in through the account screen against web-ticket services started once on the
 * test server, and checks which authentications were tried, in order, and how each account ends
 * up. web is started on the first prepare and reused by every test. Its seen list is cleared
 * before each test, and offer(ntlm, sts) chooses which services are offered, reset to none after
 * each test. Each test calls offer before addLync, which fills the screen's fields, saves, and
 * waits for the account to sign in or fail.
 */
package com.brariro.intelliim.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.android.NewMicrosoftLyncActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import imserver.WebTicketService;

/** A Lync account signs in through the server's web-ticket services (NTLM or WS-Trust/SAML) instead of MsgLyncData. */
@RunWith(RobolectricTestRunner.class)
public class LyncWebTicketTest {
	/**
	 * Static, so the services started once stay running for every test in the class.
	 */
	private static WebTicketService web;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		if (web == null)
			web = WebTicketService.start(TestServer.get());
		// seen records each attempt as method, user and result; clearing it limits each test to
		// its own attempts.
		web.seen.clear();
	}

	@After
	public void noServices() throws Exception {
		// Offering nothing afterwards stops a later test from inheriting this test's services.
		web.offer(false, false);
	}

	/** Adds the account on the Lync account screen as a user does and waits until the server has answered it. */
	private static Account addLync(String email, String lanUser, String password) throws Exception {
		App.launch();
		// Waits until the app has a server version, so the account is added against a connected
		// server.
		App.await(() -> MyApplication.getServerVersion() > 0, 20000);
		Activity editor = Robolectric.buildActivity(NewMicrosoftLyncActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewMicrosoftLyncActivity.class)).setup().get();
		((EditText) editor.findViewById(R.id.emailInput)).setText(email);
		((EditText) editor.findViewById(R.id.userInput)).setText(lanUser);
		((EditText) editor.findViewById(R.id.passwordInput)).setText(password);
		shadowOf(editor).clickMenuItem(R.id.save_button);
		Account[] a = new Account[1];
		// Done when the account row exists and either has a contact key (signed in) or an error
		// other than the "Setting up" progress text. After 20 s the account is returned as it
		// stands, possibly null.
		App.await(() -> (a[0] = Account.findByTypeAndUser("lync", email)) != null
				&& (a[0].myContactKey != 0 || a[0].errorMsg != null && !a[0].errorMsg.startsWith("Setting up")), 20000);
		return a[0];
	}

	@Test
	public void signsInWithNtlmAsLanUser() throws Exception {
		web.offer(true, false);
		Account a = addLync("alice@example.com", "corp\\alice", "alice-pw1");
		assertNull(a.errorMsg);
		assertNotEquals(0, a.myContactKey);
		assertEquals(Arrays.asList("NTLM ALICE\\corp ok"), web.seen);
	}

	@Test
	public void signsInWithSamlToken() throws Exception {
		web.offer(false, true);
		// With no LAN user, the token path signs in with the email address.
		Account a = addLync("dave@example.net", "", "dave-pw4");
		assertNull(a.errorMsg);
		assertNotEquals(0, a.myContactKey);
		assertEquals(Arrays.asList("STS dave@example.net ok"), web.seen);
	}

	@Test
	public void lanUserRefusedThenRetriedWithSignInAddress() throws Exception {
		web.offer(true, false);
		Account a = addLync("alice@example.com", "corp\\alicia", "alice-pw1");
		assertNull(a.errorMsg);
		assertNotEquals(0, a.myContactKey);
		// After the LAN user is refused, NTLM is retried with the sign-in address upper-cased as
		// the user and an empty domain.
		assertEquals(Arrays.asList("NTLM ALICIA\\corp refused", "NTLM ALICE@EXAMPLE.COM\\ ok"), web.seen);
	}

	@Test
	public void wrongPasswordRefusedOnEveryPath() throws Exception {
		web.offer(true, true);
		Account a = addLync("alice@example.com", "corp\\alice", "alice-pw9");
		assertEquals("Sign-in failed: the password is not correct.", a.errorMsg);
		assertEquals(0, a.myContactKey);
		// Order of paths: NTLM as the LAN user, NTLM as the address, then the token service. When
		// all are refused, the password error is stored and no contact key is set.
		assertEquals(Arrays.asList("NTLM ALICE\\corp refused", "NTLM ALICE@EXAMPLE.COM\\ refused", "STS alice@example.com refused"), web.seen);
	}
}
