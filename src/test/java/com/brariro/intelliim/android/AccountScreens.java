package com.brariro.intelliim.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brariro.intelliim.testing.App;
import com.google.android.gms.auth.api.signin.AccountPickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test steps shared by the account, status and settings screen tests: what a user does on those screens. */
final class AccountScreens {
	private AccountScreens() {
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the activity that the screen started last (as the system would), fully set up. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("nothing started from " + from);
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	/** The preference titled so, inside the group titled group (null: anywhere) of a preference screen. */
	static Preference pref(PreferenceActivity activity, String group, String title) {
		PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		Preference p = find(f.getPreferenceScreen(), group, title, group == null);
		if (p == null)
			throw new AssertionError("no row " + title + " in " + group);
		return p;
	}

	private static Preference find(PreferenceGroup g, String group, String title, boolean inside) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (inside && title.equals(String.valueOf(p.getTitle())))
				return p;
			if (p instanceof PreferenceGroup) {
				Preference r = find((PreferenceGroup) p, group, title, inside || String.valueOf(p.getTitle()).equals(group));
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/** Taps the row of that preference in the screen's list. */
	static void tap(PreferenceActivity activity, String group, String title) {
		Preference p = pref(activity, group, title);
		PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("row not shown: " + title);
	}

	/** Google's sign-in as the stand-in plays it: the picker lists the device's Google accounts, the user taps the first. */
	static GTalkLoginActivity signInWithGoogle() throws Exception {
		GTalkLoginActivity login = Robolectric.buildActivity(GTalkLoginActivity.class).setup().get();
		assertTrue(App.await(() -> MyApplication.getServerVersion() > 0, 20000));
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(pick, shadowOf(login).getNextStartedActivity());
		Activity picker = Robolectric.buildActivity(AccountPickerActivity.class, pick).setup().get();
		ListView accounts = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		if (accounts != null)
			accounts.performItemClick(null, 0, 0);
		shadowOf(login).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(App.await(login::isFinishing, 10000));
		return login;
	}
}
