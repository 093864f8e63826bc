/*
 * Shows a settings screen that lists every stored account, with rows that open per-account
 * settings activities, plus a connection-status row, a tablet-layout switch and information rows.
 * The activity builds the list by replacing an AccountPreferenceFragment in onStart. It also
 * rebuilds it whenever the account content provider reports a change, which it observes only
 * between onResume and onPause. The fragment publishes its status row through the static
 * accountPreference so refreshAccountPreference can update it from elsewhere. It also shares the
 * static accountCount with the activity, so the screen can close itself once a first account
 * becomes ready.
 */
package com.brariro.intelliim.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.AccountProvider;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.ArrayList;
import java.util.Date;

public class AccountSettingsActivity extends PreferenceActivity implements MenuItemProvider {

	/**
	 * Status row of the most recently built fragment, assigned in the fragment's onCreate; it
	 * stays null until a fragment has been built.
	 */
	static Preference accountPreference;
	/**
	 * Account count recorded when the list was last built, with -1 meaning not yet counted.
	 * Because it is static it outlives any one activity, which is why onCreate resets it.
	 */
	static int accountCount = -1;

	/**
	 * Reapplies the same summary, selectability and icon rules the fragment uses when it builds
	 * the row, and does nothing before any row exists.
	 */
	public static void refreshAccountPreference()
	{
		if (accountPreference != null)
		{
			accountPreference.setSummary(SocketConnection.getStatusMessage());
			accountPreference.setSelectable(false);
			if (SocketConnection.isActive())
				accountPreference.setIcon(R.drawable.ic_action_secure);
			else
				accountPreference.setIcon(R.drawable.error_icon);
		}
	}

	/**
	 * Returned by getMenuItem, so it is null until onCreateOptionsMenu has run.
	 */
	MenuItem statusMenuItem;
	Context appContext;
	ContentObserver accountObserver;

	@Override
	public MenuItem getMenuItem()
	{
		return statusMenuItem;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_blank);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// With -1 the first fragment build can never close the screen, because the ready check
		// needs a previous count of exactly 0 recorded during this visit.
		accountCount = -1;
		setTitle("Account Settings");
		appContext = getApplicationContext();

        // Create an observer that refreshes the Preferences screen when an account is created or altered.
		accountObserver = new ContentObserver(null)
        {
			// Forwards to the two-argument form so both callback variants do the same work.
			@Override
			public void onChange(boolean selfChange)
			{
				onChange(selfChange, null);
			}

			@Override
			public synchronized void onChange(boolean selfChange, Uri uri)
			{
				// The observer was created without a handler, so the callback may arrive off the
				// main thread; posting to the window's handler runs the fragment swap and the
				// toast on the UI thread.
				AccountSettingsActivity.this.getWindow().getDecorView().getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// A new fragment rereads all accounts in its onCreate and may finish the
						// activity if an account has just become ready.
						getFragmentManager().beginTransaction().replace(android.R.id.content, new AccountPreferenceFragment()).commit();
						Toast.makeText(appContext, "Account information has been updated", Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.account_preferences, menu);
		// Kept for getMenuItem and passed once to AppForegroundReceiver.updateMenuIcon right after
		// inflation.
		statusMenuItem = menu.findItem(R.id.statusButton);
		AppForegroundReceiver.updateMenuIcon(statusMenuItem);

		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId())
		{
			case R.id.helpButton:
				WebviewActivity.start(this, "http://www.vendor.example/support.html");
				break;
			case R.id.statusButton:
				// Launches this same activity class again.
				startActivity(new Intent(this, AccountSettingsActivity.class));
				break;
			case android.R.id.home:
				// The Up arrow enabled in onCreate simply closes this screen.
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		// Paired with the registration in onResume, so changes made while another screen is in
		// front trigger no rebuild here; onStart rebuilds the list when the activity starts again.
		getContentResolver().unregisterContentObserver(accountObserver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Register for notifications whenever any of the account information changes.
		getContentResolver().registerContentObserver(AccountProvider.CONTENT_URI, true, accountObserver);

		super.onResume();

		// Show the error message if there is one.
		String message = getIntent().getStringExtra("args_error_message");
		// The extra is taken off the intent, so the dialog appears once, not on each resume.
		getIntent().removeExtra("args_error_message");
		// An absent or empty extra shows nothing; the OK button has no action of its own and only
		// dismisses the dialog.
		if (message != null && message.length() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("System Message");
			builder.setMessage(message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			builder.show();
		}
	}

	protected void onStart()
	{
		super.onStart();

		// Rebuilding in onStart rather than onCreate refreshes every summary each time the
		// activity becomes visible from a stopped state. Each new fragment reads the current
		// account data.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new AccountPreferenceFragment()).commit();
	}

	/**
	 * Builds the whole screen in code on each creation, so fresh data is shown by creating a new
	 * instance rather than by updating rows. It also handles changes to the tablet-layout switch.
	 */
	@SuppressWarnings("deprecation")
	public static class AccountPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
	{

		/**
		 * Kept so onPreferenceChange can tell this switch apart from other preferences.
		 */
		private SwitchPreference tabletLayoutPreference;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Loading this resource first gives getPreferenceScreen() a screen to append to; rows
			// then appear in the order they are added below.
			addPreferencesFromResource(R.xml.pref_blank);

			// Connection status.
			accountPreference = new Preference(getActivity());
			accountPreference.setSummary(SocketConnection.getStatusMessage());
			accountPreference.setSelectable(false);
			if (SocketConnection.isActive())
				accountPreference.setIcon(R.drawable.ic_action_secure);
			else
				accountPreference.setIcon(R.drawable.error_icon);
			getPreferenceScreen().addPreference(accountPreference);

			// Save the new number of accounts.  If there were none before and now there is one with a contact key then the account is ready and the activity can close.
			ArrayList<Account> accountList = Account.listAccounts(false);
			// Closes only on the change from zero accounts to exactly one with a nonzero contact
			// key. In that case, and while that one account still waits for its contact key, the
			// stored count is not updated.
			if (accountList.size() == 1 && AccountSettingsActivity.accountCount == 0 && accountList.get(0).myContactKey != 0)
			{
				// Example: the first build sees no accounts and stores 0. After setup, the
				// observer rebuilds with one account whose contact key is 5. The stored count is
				// still 0, so this toast shows and the activity finishes.
				Toast toast = Toast.makeText(getActivity(), "Account is now ready for use", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				getActivity().finish();
			}
			else if (accountList.size() != 1 || accountList.get(0).myContactKey != 0)
				AccountSettingsActivity.accountCount = accountList.size();

			// Accounts.
			for (Account account: accountList)
			{
				// Each account gets its own category titled with its name, and every row in it
				// opens an activity that receives the account's acctKey.
				PreferenceCategory accountCategory = new PreferenceCategory(getActivity());
				accountCategory.setTitle(account.name);
				getPreferenceScreen().addPreference(accountCategory);

				Preference settingPreference = new Preference(getActivity());
				settingPreference.setTitle("Account Setting");
				Intent intent;
				// The account type picks the logo and target activity. Any type other than "lync"
				// or "talk" takes the last branch, which passes userid and typeData under the user
				// and server keys instead.
				if (account.acctType.equals("lync"))
				{
					settingPreference.setIcon(R.drawable.lync_logo);
					intent = new Intent(getActivity(), NewMicrosoftLyncActivity.class);
					intent.putExtra("arg_acctKey", account.acctKey);
					intent.putExtra("arg_email", account.userid);
					intent.putExtra("arg_typeData", account.typeData);
					intent.putExtra("arg_name", account.name);
					intent.putExtra("arg_acctId", account.acctId);
					intent.putExtra("arg_myContactKey", account.myContactKey);
					// The other-device count is 0 when the account has no device list.
					intent.putExtra("arg_otherCount", (account.deviceList != null ? account.deviceList.size() : 0));
				}
				else if (account.acctType.equals("talk"))
				{
					settingPreference.setIcon(R.drawable.talk_logo);
					intent = new Intent(getActivity(), GTalkAccountActivity.class);
					intent.putExtra("arg_acctKey", account.acctKey);
					intent.putExtra("arg_email", account.userid);
					intent.putExtra("arg_name", account.name);
					intent.putExtra("arg_acctId", account.acctId);
					intent.putExtra("arg_otherCount", (account.deviceList != null ? account.deviceList.size() : 0));
				}
				else
				{
					settingPreference.setIcon(R.drawable.ocs_logo);
					intent = new Intent(getActivity(), NewMicrosoftCommunicatorActivity.class);
					intent.putExtra("arg_acctKey", account.acctKey);
					intent.putExtra("arg_user", account.userid);
					intent.putExtra("arg_server", account.typeData);
					intent.putExtra("arg_name", account.name);
					intent.putExtra("arg_acctId", account.acctId);
					intent.putExtra("arg_myContactKey", account.myContactKey);
					intent.putExtra("arg_otherCount", (account.deviceList != null ? account.deviceList.size() : 0));
				}
				// A non-null errorMsg replaces the default "Active" summary.
				settingPreference.setSummary(account.errorMsg != null ? account.errorMsg : "Active");
				settingPreference.setIntent(intent);
				accountCategory.addPreference(settingPreference);

				Preference subscription = new Preference(getActivity());
				subscription.setTitle("Subscription Options/Pricing");
				// The date is formatted only when an expiry exists. Example: an expiry before now
				// gives "Lite Service starting: " followed by that date, while a future one gives
				// "Pro Service until: " followed by it.
				String dateStr = account.subExpiryDate != null ? DateFormat.getMediumDateFormat(getActivity()).format(account.subExpiryDate) : null;
				// An expiry whose whole-second value equals Integer.MAX_VALUE is tested before the
				// date comparison, so it always shows the enterprise summary instead of a dated
				// one.
				if (account.subExpiryDate == null)
					subscription.setSummary("Service status: Unknown");
				else if (account.subExpiryDate.getTime() / 1000L == 2147483647)
					subscription.setSummary("Enterprise Pro Service");
				else if (account.subExpiryDate.before(new Date()))
					subscription.setSummary("Lite Service starting: " + dateStr);
				else
					subscription.setSummary("Pro Service until: " + dateStr);

				intent = new Intent(getActivity(), IabActivity.class);
				intent.putExtra("acctKey", account.acctKey);
				subscription.setIntent(intent);
				accountCategory.addPreference(subscription);

				Preference alertPreference = new Preference(getActivity());
				alertPreference.setTitle("Alert Settings");
				// Each alert sound is labelled by AlertSettingsActivity.soundLabelFor, given the
				// stored sound and a file name fixed per alert kind.
				alertPreference.setSummary(
					"Message: " + AlertSettingsActivity.soundLabelFor(account.soundMsg, "echo.mp3") + ", " +
                    "Meeting: " + AlertSettingsActivity.soundLabelFor(account.soundCal, "gong.mp3")
				);
				intent = new Intent(getActivity(), AlertSettingsActivity.class);
				intent.putExtra("acctKey", account.acctKey);
				alertPreference.setIntent(intent);
				accountCategory.addPreference(alertPreference);

				Preference calendarPreference = new Preference(getActivity());
				calendarPreference.setTitle("Calendar with Meetings");
				// The calendar list is fetched for each account on every build only to be counted.
				// Example: 3 gives "3 calendars used".
				int nCalendars = Account.getCalendarList(account.acctKey).size();
				if (nCalendars == 0)
					calendarPreference.setSummary("No calendar used");
				else if (nCalendars == 1)
					calendarPreference.setSummary("1 calendar used");
				else
					calendarPreference.setSummary(nCalendars + " calendars used");
				intent = new Intent(getActivity(), CalendarAccountsActivity.class);
				intent.putExtra("acctKey", account.acctKey);
				calendarPreference.setIntent(intent);
				accountCategory.addPreference(calendarPreference);

				Preference schedulePreference = new Preference(getActivity());
				schedulePreference.setTitle("Weekly Status Schedule");
				intent = new Intent(getActivity(), StatusScheduleListActivity.class);
				intent.putExtra("acctKey", account.acctKey);
				// A null list reads as no schedule, while a non-null list of size 0 sets no
				// summary at all.
				if (account.statusList != null)
				{
					int numSchedule = account.statusList.size();
					if (numSchedule == 1)
						schedulePreference.setSummary("1 schedule used");
					else if (numSchedule > 1)
						schedulePreference.setSummary(numSchedule + " schedules used");
				}
				else
				{
					schedulePreference.setSummary("No schedule used");
				}

				schedulePreference.setIntent(intent);
				accountCategory.addPreference(schedulePreference);

				Preference timeoutPreference = new Preference(getActivity());
				timeoutPreference.setTitle("Inactivity Timeouts");
				// Each stored timeout goes through TimeoutSettingsActivity.formatTimeoutLabel with
				// a fixed second argument per field.
				timeoutPreference.setSummary("Inactive: " + TimeoutSettingsActivity.formatTimeoutLabel(account.timeoutInactive, 15) + ", " +
					"Away: " + TimeoutSettingsActivity.formatTimeoutLabel(account.timeoutAway, 3)
				);
				intent = new Intent(getActivity(), TimeoutSettingsActivity.class);
				intent.putExtra("acctKey", account.acctKey);
				timeoutPreference.setIntent(intent);
				accountCategory.addPreference(timeoutPreference);

				// Only add the device list preference is there is more than one device.
				if (account.deviceList != null && account.deviceList.size() > 0)
				{
					// Reached when the account lists at least one other device; the count matches
					// the arg_otherCount extra passed above.
					Preference deviceListPref = new Preference(getActivity());
					deviceListPref.setTitle("Other Authorized Devices");
					deviceListPref.setSummary(Integer.toString(account.deviceList.size()) + " other devices");
					intent = new Intent(getActivity(), DeviceListReviewActivity.class);
					intent.putExtra("acctKey", account.acctKey);
					deviceListPref.setIntent(intent);
					accountCategory.addPreference(deviceListPref);
				}
			}

			// Rows from this resource follow all account categories.
			addPreferencesFromResource(R.xml.pref_account_settings);

			// Device Settings.
			PreferenceCategory deviceSettings = new PreferenceCategory(getActivity());
			deviceSettings.setTitle("Device Settings");
			getPreferenceScreen().addPreference(deviceSettings);

			tabletLayoutPreference = new SwitchPreference(getActivity());
			tabletLayoutPreference.setTitle("Use Tablet Layout");
			tabletLayoutPreference.setSummary("Two column view for main screen.");
			// The switch starts from the application's current two-pane value, and
			// onPreferenceChange writes any change back.
			tabletLayoutPreference.setDefaultValue(MyApplication.isTwoPaneOn());
			tabletLayoutPreference.setOnPreferenceChangeListener(this);
			deviceSettings.addPreference(tabletLayoutPreference);

			// About Preference
			addPreferencesFromResource(R.xml.pref_information);

			// Each lookup is null-checked because these rows exist only if the resource declares
			// those keys.
			Preference about = findPreference("app_info");
			if(about != null)
				about.setSummary("Version: " + MyApplication.getAppVersion());

			Preference contact = findPreference("contact_us");
			if(contact != null)
			{
				contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Both mail rows send ACTION_SEND with the message/rfc822 type through a
						// chooser. With no matching app, the exception becomes a toast, and
						// returning true marks the click as handled.
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
						try {
							startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});
			}

			Preference friend = findPreference("tell_a_friend");
			if(friend != null)
			{
				friend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Link to Intelli IM App for Google Talk and Microsoft Communicator!");
						emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi," + System.getProperty("line.separator") + System.getProperty("line.separator") + "Here is the link to Intelli IM:" + System.getProperty("line.separator") + "http://play.google.com/store/apps/details?id=YOUR_APP_ID" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Intelli IM is a mobile application for the users of Google Talk and Microcosft Office Communicator 2007.  It makes your communication and collaboration more intelligent by using key features like: Push Notification, Always ON, Smart Alerts, Group Messaging and more.." + System.getProperty("line.separator") + System.getProperty("line.separator") + "It's a free app.  Give it a try.  I like it :)");
						try {
							startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});
			}
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Non-Boolean values are ignored, but returning true still lets the preference accept
			// every new value.
			if (preference == tabletLayoutPreference && newValue instanceof Boolean)
				MyApplication.setTwoPaneOn((Boolean)newValue);
			return true;
		}

	}
}
