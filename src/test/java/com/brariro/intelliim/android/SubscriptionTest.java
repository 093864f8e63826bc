/*
 * Checks the subscription screens for a Lite account: the settings summary, the purchase screen's
 * offers and status, the external subscribe link, a purchase the server refuses, and the screen
 * without a billing service. prepare adds one account. The first test installs the billing helper
 * before any screen starts; the second installs none, so the screen reports purchases unavailable.
 */
package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.testing.App;
import com.brariro.intelliim.testing.BillingStandIn;
import com.brariro.intelliim.testing.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	private BillingStandIn billing;
	private long acctKey;

	@Before
	public void prepare() throws Exception {
		App.prepare();
		acctKey = App.addAccount("dave", "dave-pw4");
	}

	@Test
	public void liteStateShownUnpaidPurchaseRefusedAndPayPalOpens() throws Exception {
		// Installed before the screens open, so the purchase screen finds a billing service when
		// it starts.
		billing = BillingStandIn.install();
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		assertTrue(String.valueOf(Prefs.find(settings, "Subscription Options/Pricing").getSummary()).startsWith("Lite Service starting: "));
		Prefs.tap(settings, "Subscription Options/Pricing");
		// The purchase screen is built from the intent that settings started, so it gets the same
		// extras.
		IabActivity iab = Robolectric.buildActivity(IabActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		// Offers load asynchronously; this waits until the one-month Pro row appears.
		assertTrue(App.await(() -> Prefs.find(iab, "$2.99 Pro Service, 1 month") != null, 5000));
		assertNotNull(Prefs.find(iab, "Status: Lite Service"));
		assertNotNull(Prefs.find(iab, "Lite Started on"));

		Prefs.tap(iab, "Discount of upto 30% over Google");
		Intent paypal = shadowOf(iab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, paypal.getAction());
		// The link carries the account's server-side acctId, not the local acctKey.
		assertEquals("https://www.paypal.example/subscribe?account=" + Account.findByAcctKey(acctKey).acctId, paypal.getDataString());

		Prefs.tap(iab, "$2.99 Pro Service, 1 month");
		// The buy flow is started with request code 1001, and its result is delivered back under
		// the same code.
		assertEquals(1001, shadowOf(iab).getLastIntentSenderRequest().requestCode);
		// The store's buy screen returns a purchase no payment stands behind; the server refuses it.
		shadowOf(iab).callOnActivityResult(1001, Activity.RESULT_OK, BillingStandIn.purchaseResult("pro.month"));
		assertTrue(App.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Purchase processed", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals("The purchase could not be verified. The account stays on Lite Service.", String.valueOf(shadowOf(dialog).getMessage()));
		// The refused purchase's token is still consumed with the store, so it is not left
		// pending.
		assertEquals("token-0001", billing.consumed.get(0));
		assertNotNull(Prefs.find(iab, "Status: Lite Service"));
	}

	@Test
	public void withoutTheBillingServiceTheScreenSaysPurchasesAreUnavailable() throws Exception {
		// No billing helper is installed here; the screen is opened directly with the account key.
		IabActivity iab = Robolectric.buildActivity(IabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), IabActivity.class).putExtra("acctKey", acctKey)).setup().get();
		assertNotNull(Prefs.find(iab, "Google In-App Purchase not available"));
		assertNotNull(Prefs.find(iab, "Status: Lite Service"));
	}
}
