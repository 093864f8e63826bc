/*
 * Shows an account's subscription status and lets the user buy subscription products through
 * Google Play in-app billing. onCreate installs a SubscriptionFragment, which reads the account
 * named by the "acctKey" intent extra. It also binds to the Play billing service and watches the
 * account provider so the status rows refresh when account rows change. Once the service connects,
 * the SKUs keyed in the account's product map are listed as tappable rows, and purchases Play
 * still holds are sent to the server. Each purchase token is stored under its orderId; when the
 * server's receipt response arrives through deliverReceipt, the purchase is consumed and a dialog
 * shows the server's status.
 */
package com.brariro.intelliim.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.IInAppBillingService;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.AccountProvider;
import com.brariro.intelliim.msgs.MsgGoogleReceipt;
import com.brariro.intelliim.msgs.MsgSubscriptionReceiptResponse;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IabActivity extends PreferenceActivity implements MenuItemProvider {
	/**
	 * Builds its screen in code rather than from XML. Its account field is only set by
	 * updateStatus, so anything that reads account must run after onCreate has called it.
	 */
	public static class SubscriptionFragment extends PreferenceFragment {
		Account account;
		PreferenceCategory historyCategory;
		PreferenceCategory optionsCategory;
		Preference paidUntilPref;
		Preference paypalPref;
		PreferenceScreen screen;
		Preference proStatusPref;
		PreferenceCategory statusCategory;

		/**
		 * Re-reads the account from the "acctKey" extra (0 when absent) and rewrites the subtitle
		 * and both status rows. It runs once at creation and again on the UI thread whenever the
		 * account observer fires. A missing expiry date or one before now counts as Lite: an
		 * expiry of yesterday gives "Lite Started on" with that date, and one next month gives
		 * "Paid until" with it.
		 */
		void updateStatus() {
			final long acctKey = getActivity().getIntent().getLongExtra("acctKey", 0);

			account = Account.findByAcctKey(acctKey);
			getActivity().getActionBar().setSubtitle(account.name);

			statusCategory.setTitle(account.userid);

			// The null test comes first, so before() is never called on a null date.
			if ((account.subExpiryDate == null) || (account.subExpiryDate.before(new Date()))) {
				proStatusPref.setTitle("Status: Lite Service");
			} else {
				proStatusPref.setTitle("Status: Pro Service");
			}

			// These are the same three cases as the status row, split so that a missing date shows
			// "Unknown" instead of a date string.
			if (account.subExpiryDate == null) {
				paidUntilPref.setTitle("Lite Started on");
				paidUntilPref.setSummary("Unknown");
			} else if (account.subExpiryDate.before(new Date())) {
				paidUntilPref.setTitle("Lite Started on");
				paidUntilPref.setSummary(account.subExpiryDate.toString());
			} else {
				paidUntilPref.setTitle("Paid until");
				paidUntilPref.setSummary(account.subExpiryDate.toString());
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			screen = getPreferenceManager().createPreferenceScreen(getActivity());
			setPreferenceScreen(screen);

			statusCategory = new PreferenceCategory(getActivity());
			screen.addPreference(statusCategory);

			proStatusPref = new Preference(getActivity());
			proStatusPref.setSelectable(false);
			statusCategory.addPreference(proStatusPref);

			paidUntilPref = new Preference(getActivity());
			paidUntilPref.setSelectable(false);
			statusCategory.addPreference(paidUntilPref);
			// Sets account, which the PayPal check below and the billing connection callback both
			// read.
			updateStatus();

			// The PayPal row and its category appear only when the account carries a PayPal URL;
			// any exception while building them leaves the screen without that section.
			if (account.payPalURL != null) {
				try {
					Uri payPalUrl = Uri.parse(account.payPalURL);
					paypalPref = new Preference(getActivity());
					paypalPref.setSelectable(true);
					paypalPref.setTitle("Discount of upto 30% over Google");
					paypalPref.setSummary("Payments processed using PayPal");
					paypalPref.setIcon(R.drawable.paypal_logo);
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(payPalUrl);
					paypalPref.setIntent(it);

					historyCategory = new PreferenceCategory(getActivity());
					historyCategory.setTitle("Subscription History and Special Pricing");
					screen.addPreference(historyCategory);
					historyCategory.addPreference(paypalPref);
				} catch (Exception e) {
				}
			}

			optionsCategory = new PreferenceCategory(getActivity());
			// Reads the static flag set in the activity's onCreate. Otherwise the placeholder
			// title stays until a successful SKU query in the connection callback replaces it.
			optionsCategory.setTitle(billingUnavailable ? "Google In-App Purchase not available" : "Fetching Additional Options...");
			screen.addPreference(optionsCategory);
		}
	}

	/**
	 * Static so that SubscriptionFragment, a static nested class, can read it without a reference
	 * to the activity.
	 */
	private static boolean billingUnavailable = false;
	/**
	 * Holds the live activity from the end of onCreate until onDestroy so that deliverReceipt, a
	 * static entry point, can reach it; it is null when no such screen exists.
	 */
	private static IabActivity instance = null;

	/**
	 * Drops the response when no screen is showing or it carries no subscriptionId. Otherwise
	 * showPurchaseResult matches that id against the stored orderIds.
	 */
	public static void deliverReceipt(MsgSubscriptionReceiptResponse res) {
		IabActivity activity = instance;
		if (activity == null || res.subscriptionId == null)
			return;

		activity.showPurchaseResult(res);
	}

	Context context;
	IInAppBillingService billingService;
	SubscriptionFragment subscriptionFragment;
	ContentObserver accountObserver;
	// orderId -> purchaseToken, used to consume the purchase once the server answers
	private HashMap<String, String> purchaseTokens = new HashMap<String, String>();
	private MenuItem statusMenuItem;

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			ArrayList<String> skuList = new ArrayList<String>();
			// Only the keys of the account's product map are queried; each map value is later
			// appended to the matching row's price.
			if (subscriptionFragment.account.subProductIdentifiers != null)
				skuList.addAll(subscriptionFragment.account.subProductIdentifiers.keySet());

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				// Uses API version 3 with product type "inapp". Only response code 0 fills the
				// options list; any other code keeps the placeholder title, and held purchases are
				// still queried below.
				Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					subscriptionFragment.optionsCategory.setTitle("Subscription Options. Select to Buy using Google In App Purchases.");

					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						final String productId = object.getString("productId");
						String price = object.getString("price");
						String title = object.optString("title");
						final String type = object.optString("type");

						Preference pref = new Preference(subscriptionFragment.getActivity());
						// For example, a price of "$4.99" and a map value of " / month" give the
						// title "$4.99 / month".
						pref.setTitle(price + subscriptionFragment.account.subProductIdentifiers.get(productId));
						// Cuts everything from the first " (" on, so "Pro Month (Extra)" becomes
						// "Pro Month".
						pref.setSummary(title.replaceFirst(" \\(.*", ""));
						pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								try {
									// The payload "acct." plus acctId ties the purchase to this
									// account. The result comes back to onActivityResult under
									// request code 1001.
									Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, type, "acct." + subscriptionFragment.account.acctId);
									PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
									IabActivity.this.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
								} catch (Exception e) {
									e.printStackTrace();
								}

								return true;
							}
						});
						subscriptionFragment.optionsCategory.addPreference(pref);
					}
				}

				// Items Play still lists as owned, meaning not yet consumed, are re-sent to the
				// server on every connection, so a receipt that got no answer earlier is tried
				// again.
				Bundle currentPurchases = billingService.getPurchases(3, getPackageName(), "inapp", null);
				if (currentPurchases.getInt("RESPONSE_CODE") == 0) {
					ArrayList<String> purchaseDataList = currentPurchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = currentPurchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					// The data and signature lists are parallel and are paired by index.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatures.get(i);
						processPurchase(purchaseData, signature);
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that onDestroy does not unbind a service that is no longer connected.
			billingService = null;
		}
	};

	/**
	 * Synchronized with showPurchaseResult because purchaseTokens is a plain HashMap written here
	 * and read there from the receipt callback. A purchase whose JSON lacks orderId or
	 * purchaseToken throws JSONException, and one with an empty value returns early; either way
	 * nothing is sent. Otherwise the token is recorded and a MsgGoogleReceipt built from the
	 * purchase data, its signature and account fields goes out over the socket connection.
	 */
	private synchronized void processPurchase(String purchaseData, String signature) {
		try {
			JSONObject jsonPurchase = new JSONObject(purchaseData);
			String purchaseToken = jsonPurchase.getString("purchaseToken");
			String orderId = jsonPurchase.getString("orderId");

			if (orderId == null || orderId.length() == 0 || purchaseToken == null || purchaseToken.length() == 0)
				return;

			// Stored before the send so that a fast server reply can already find the token. A
			// repeated orderId overwrites the earlier token.
			purchaseTokens.put(orderId, purchaseToken);

			MsgGoogleReceipt msg = new MsgGoogleReceipt();
			msg.accountId = subscriptionFragment.account.acctId;
			msg.orderId = purchaseData;
			msg.packageName = signature;
			msg.productId = subscriptionFragment.account.acctType;
			msg.purchaseToken = subscriptionFragment.account.userid;
			msg.receiptData = subscriptionFragment.account.typeData;

			SocketConnection.send(msg);
		} catch (JSONException e) {
		}
	}

	@Override
	public MenuItem getMenuItem() {
		return statusMenuItem;
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Only buy flows started with request code 1001 are handled. A cancelled or failed
		// purchase, with a code other than RESULT_OK, is ignored.
		if (requestCode != 1001 || data == null)
			return;

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (responseCode == RESULT_OK)
			processPurchase(purchaseData, dataSignature);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_blank);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Account Subscription");

		context = getApplicationContext();
		subscriptionFragment = new SubscriptionFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, subscriptionFragment).commit();

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricts the bind intent to the Play Store package, so only its billing service can
		// answer.
		serviceIntent.setPackage("com.android.vending");

		List<ResolveInfo> intentServices = getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0);

		// When no service matches, the flag is set and no connection is made, so the options list
		// is never filled.
		if (intentServices.isEmpty()) {
			billingUnavailable = true;
		} else {
			try {
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				billingUnavailable = true;
			}
		}

		// The observer is built with a null handler, so callbacks may arrive off the UI thread;
		// the refresh is therefore posted to the decor view's handler. The one-argument onChange
		// forwards to the two-argument form.
		accountObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				onChange(selfChange, null);
			}

			@Override
			public synchronized void onChange(boolean selfChange, Uri uri) {
				getWindow().getDecorView().getHandler().post(new Runnable() {
					public void run() {
						subscriptionFragment.updateStatus();
					}
				});
			}
		};
		// Passing true also reports changes to URIs below CONTENT_URI.
		getContentResolver().registerContentObserver(AccountProvider.CONTENT_URI, true, accountObserver);

		// Published only after the fragment, billing binding and observer exist.
		instance = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.account_preferences, menu);
		// Kept so that getMenuItem can hand it out through MenuItemProvider.
		statusMenuItem = menu.findItem(R.id.statusButton);
		AppForegroundReceiver.updateMenuIcon(statusMenuItem);
		return true;
	}

	@Override
	protected synchronized void onDestroy() {
		// Cleared first, so a receipt arriving during teardown is dropped by deliverReceipt and by
		// showPurchaseResult.
		instance = null;
		getContentResolver().unregisterContentObserver(accountObserver);

		// Unbinds only while a service is connected.
		if (serviceConnection != null && billingService != null)
			unbindService(serviceConnection);

		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;

		// statusButton opens account settings, helpButton opens a help page in WebviewActivity,
		// and home closes this screen.
		switch (item.getItemId()) {
			case R.id.statusButton:
				startActivity(new Intent(this, AccountSettingsActivity.class));
				result = true;
				break;
			case R.id.helpButton:
				WebviewActivity.start(this, "http://www.vendor.example/subscription-status.html");
				result = true;
				break;
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Acts only when this is still the live instance and the response's subscriptionId matches a
	 * stored orderId. Consuming with the stored token lets Play sell the same item again. The
	 * dialog is posted to the UI thread because this can be called from another thread, and a
	 * RemoteException skips it.
	 */
	private synchronized void showPurchaseResult(final MsgSubscriptionReceiptResponse res) {
		if (instance != this)
			return;

		final String purchaseToken = purchaseTokens.get(res.subscriptionId);
		if (purchaseToken == null)
			return;

		try {
			billingService.consumePurchase(3, getPackageName(), purchaseToken);
			final IabActivity activity = this;
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(activity).setTitle("Purchase processed").setMessage(res.status).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					}).show();
				}
			});
		} catch (RemoteException e) {
		}
	}
}
