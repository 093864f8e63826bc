package com.brariro.intelliim.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

/** Test helper: taps rows of a preference screen (a PreferenceFragment in android.R.id.content) as a user does. */
public final class Prefs {
	private Prefs() {
	}

	public static ListView list(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getView()
				.findViewById(android.R.id.list);
	}

	/** The preference whose title is the given text (the first one), or null. */
	public static Preference find(Activity activity, String title) {
		ListView list = list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference
					&& title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle())))
				return (Preference) list.getAdapter().getItem(i);
		return null;
	}

	/** Taps the first row with that title; fails when there is none. */
	public static void tap(Activity activity, String title) {
		ListView list = list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference
					&& title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no row " + title);
	}
}
