package com.brariro.intelliim.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: Google Play's in-app billing service (version 3) as the app binds it, which Robolectric lacks. It knows
 * every product the app asks about (price "$2.99"), and its buy screen hands back a purchase that no payment stands
 * behind (purchaseResult), so the server cannot verify it. It keeps the tokens the app consumes.
 */
public class BillingStandIn extends IInAppBillingService.Stub {
	public final List<String> consumed = new ArrayList<>();

	/** Makes the billing service resolvable and bindable for the app; returns it. */
	public static BillingStandIn install() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		BillingStandIn service = new BillingStandIn();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
		return service;
	}

	/** What the buy screen returns to the app for a product (result RESULT_OK). */
	public static Intent purchaseResult(String sku) {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.0001\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-0001\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "unsigned");
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			details.add("{\"productId\":\"" + sku + "\",\"price\":\"$2.99\",\"title\":\"" + sku + " (Intelli IM)\",\"type\":\"" + type + "\"}");
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
				.putExtra("payload", developerPayload), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		consumed.add(purchaseToken);
		return 0;
	}
}
