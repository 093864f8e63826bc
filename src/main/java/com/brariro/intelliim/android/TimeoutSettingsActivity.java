/*
 * Lets the user pick two inactivity timeouts, in minutes, for one account: one for being shown as
 * Inactive after the app is closed, and one for being shown as Away after a notification goes
 * unopened. The activity hosts a preference fragment that builds both list preferences from the
 * shared entries and entryValues arrays and shows each current choice in its title via
 * formatTimeoutLabel. A pick only updates the title; the fragment's onStop writes changed values
 * to the account and pushes the new configuration to the server.
 */
package com.brariro.intelliim.android;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.brariro.intelliim.serial.ServerMessageHandler;
import com.brariro.intelliim.db.Account;

@SuppressWarnings("deprecation")
public class TimeoutSettingsActivity extends PreferenceActivity implements MenuItemProvider {
	/**
	 * A static nested class, so the framework can re-create it. It reads the outer static
	 * entries and entryValues arrays.
	 */
	@SuppressLint("ValidFragment")
	public static class TimeoutSettingsFragment extends PreferenceFragment {
		private Account account;
		private ListPreference inactivePref;
		private ListPreference awayPref;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The account comes from the host activity's acctKey extra, which defaults to 0.
			account = Account.findByAcctKey(getActivity().getIntent().getLongExtra("acctKey", 0));
			getActivity().getActionBar().setSubtitle(account.name);
			// The preference screen is built in code rather than from XML.
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
			setPreferenceScreen(root);

			/* Inactive preferences */
			inactivePref = new ListPreference(getActivity(), null);
			inactivePref.setEntries(entries);
			inactivePref.setEntryValues(entryValues);
			inactivePref.setTitle("Inactive after: " + formatTimeoutLabel(account.timeoutInactive, 15));
			inactivePref.setSummary("After the App is Closed, show me as Inactive after this time.");
			inactivePref.setDialogTitle("Inactive after");
			// The account's current minutes, as a string, seed the preference's value, which
			// onStop later parses back with getValue.
			inactivePref.setDefaultValue(Integer.toString(account.timeoutInactive));
			inactivePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					inactivePref.setTitle("Inactive after: " +
							formatTimeoutLabel(Integer.parseInt((String) newValue), 3));
					// Returning true accepts the choice; nothing is saved until onStop.
					return true;
				}
				
			});
			root.addPreference(inactivePref);
			
			/* Away preferences */
			awayPref = new ListPreference(getActivity(), null);
			awayPref.setEntries(entries);
			awayPref.setEntryValues(entryValues);
			awayPref.setTitle("Away after: " + formatTimeoutLabel(account.timeoutAway, 3));
			awayPref.setSummary("After a Notification, if the App is not opened, then show me as Away after this time.");
			awayPref.setDialogTitle("Away after");
			awayPref.setDefaultValue(Integer.toString(account.timeoutAway));
			awayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					awayPref.setTitle("Away after: " +
							formatTimeoutLabel(Integer.parseInt((String) newValue), 3));
					return true;
				}
				
			});
			root.addPreference(awayPref);
		}

		@Override
		public void onStop() {
			// Both values are entryValues strings, parsed here as minutes.
			int setInactive = Integer.parseInt(inactivePref.getValue());
			int setAway = Integer.parseInt(awayPref.getValue());

			// The account is written and pushed only if a value changed. The in-memory fields are
			// updated before the push so that it carries the new timeouts.
			if (setInactive != account.timeoutInactive || setAway != account.timeoutAway) {
				ContentValues cv = new ContentValues();
				cv.put("timeoutInactive", setInactive);
				cv.put("timeoutAway", setAway);
				Account.updateAccount(cv, account.acctKey);
				
				account.timeoutAway = setAway;
				account.timeoutInactive = setInactive;
				ServerMessageHandler.pushAccountConfigUpdate(account);
			}
			
			super.onStop();
		}
	}
	
	private MenuItem statusMenuItem;

	/**
	 * Parallel arrays: entries[i] labels entryValues[i], a count of minutes; for example, "1440"
	 * is shown as "1 day".
	 */
	private static final CharSequence[] entries = { "3 minutes", "15 minutes", "1 hour", "4 hours",
		"1 day", "1 week" };
	private static final CharSequence[] entryValues = { "3", "15", "60", "240", "1440", "10080" };
	
	/**
	 * Maps a minutes value to its label by string comparison, after first replacing 0 with
	 * defaultValue. For example, (0, 15) gives "15 minutes", (60, 3) gives "1 hour", and 45, which
	 * is not in entryValues, gives "Unknown".
	 */
	public static CharSequence formatTimeoutLabel(int value, int defaultValue) {
		if (value == 0) value = defaultValue;
		String stringValue = Integer.toString(value);
		for (int i = 0; i < entryValues.length; i++) {
			if (stringValue.contentEquals(entryValues[i])) {
				return entries[i];
			}
		}
		
		return "Unknown";
	}

	@Override
	public MenuItem getMenuItem() {
		return statusMenuItem;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_blank);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Inactivity Timeouts");
		
		// The fragment goes into the window's content container and reads the account itself from
		// this activity's intent.
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				new TimeoutSettingsFragment()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account_preferences, menu);
		statusMenuItem = menu.findItem(R.id.statusButton);
		AppForegroundReceiver.updateMenuIcon(statusMenuItem);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation just finishes, returning to whichever screen launched this one.
		case android.R.id.home:
			finish();
			return true;
		case R.id.statusButton:
			startActivity(new Intent(this, AccountSettingsActivity.class));
			return true;
		// Opens the help page in the in-app browser.
		case R.id.helpButton:
			WebviewActivity.start(this, "http://www.help.example/inactivity-timeouts.html");
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
