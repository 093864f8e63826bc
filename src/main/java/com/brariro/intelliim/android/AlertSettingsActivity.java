package com.brariro.intelliim.android;

import android.content.ContentValues;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.msgs.MsgContactStatus;
import com.brariro.intelliim.serial.ServerMessageHandler;

/**
 * Alert sounds of one account: the message sound, the meeting sound, and the statuses (bit
 * 1 << status of soundMask) in which sounds are played. Changes are saved and pushed when the
 * fragment stops.
 */
@SuppressWarnings("deprecation")
public class AlertSettingsActivity extends PreferenceActivity {
	public static class AlertSettingsFragment extends PreferenceFragment {
		private Account account;
		private ListPreference messagePref;
		private ListPreference meetingPref;
		private int[] statusValues;
		private CheckBoxPreference[] statusPrefs;

		private ListPreference createSoundPref(String title, String sound, String defaultSound) {
			final ListPreference pref = new ListPreference(getActivity(), null);
			pref.setEntries(soundLabels);
			pref.setEntryValues(soundValues);
			pref.setTitle(title);
			pref.setDialogTitle(title);
			pref.setSummary(soundLabelFor(sound, defaultSound));
			pref.setDefaultValue(soundValueFor(sound, defaultSound));
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					pref.setSummary(soundLabelFor((String) newValue, null));
					return true;
				}
			});
			return pref;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			account = Account.findByAcctKey(getActivity().getIntent().getLongExtra("acctKey", 0));
			getActivity().getActionBar().setSubtitle(account.name);
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
			setPreferenceScreen(root);

			messagePref = createSoundPref("Message sound", account.soundMsg, "echo.mp3");
			root.addPreference(messagePref);
			meetingPref = createSoundPref("Meeting sound", account.soundCal, "gong.mp3");
			root.addPreference(meetingPref);

			PreferenceCategory statusCategory = new PreferenceCategory(getActivity());
			statusCategory.setTitle("Play sounds when my status is");
			root.addPreference(statusCategory);
			// The same status choices as the status dialog of MyStatusActivity.
			statusValues = "talk".equals(account.acctType) ? new int[] { 2, 4, 6, 13, 1 } : new int[] { 2, 4, 7, 6, 1 };
			statusPrefs = new CheckBoxPreference[statusValues.length];
			for (int i = 0; i < statusValues.length; i++) {
				statusPrefs[i] = new CheckBoxPreference(getActivity());
				statusPrefs[i].setTitle(MsgContactStatus.statusName(statusValues[i]));
				statusPrefs[i].setDefaultValue((account.soundMask & (1 << statusValues[i])) != 0);
				statusCategory.addPreference(statusPrefs[i]);
			}
		}

		@Override
		public void onStop() {
			String soundMsg = messagePref.getValue();
			String soundCal = meetingPref.getValue();
			// Bits of statuses not offered for this account type are kept as they were.
			int soundMask = account.soundMask;
			for (int i = 0; i < statusValues.length; i++) {
				if (statusPrefs[i].isChecked())
					soundMask |= 1 << statusValues[i];
				else
					soundMask &= ~(1 << statusValues[i]);
			}

			// Compared with the values the lists started from, so an untouched screen saves nothing.
			if (!soundMsg.equals(soundValueFor(account.soundMsg, "echo.mp3"))
					|| !soundCal.equals(soundValueFor(account.soundCal, "gong.mp3")) || soundMask != account.soundMask) {
				ContentValues cv = new ContentValues();
				cv.put("soundMsg", soundMsg);
				cv.put("soundCal", soundCal);
				cv.put("soundMask", soundMask);
				Account.updateAccount(cv, account.acctKey);

				account.soundMsg = soundMsg;
				account.soundCal = soundCal;
				account.soundMask = soundMask;
				ServerMessageHandler.pushAccountConfigUpdate(account);
			}

			super.onStop();
		}
	}

	/**
	 * Parallel arrays. The names are the prefixes MyBroadcastReceiver.getSoundUri knows.
	 */
	private static final String[] soundNames = { "beats", "beep", "bell", "chime", "drop", "echo", "gong",
		"jazz", "sonic", "tictac", "upbeat", "none" };
	private static final CharSequence[] soundLabels = { "Beats", "Beep", "Bell", "Chime", "Drop", "Echo",
		"Gong", "Jazz", "Sonic", "Tic Tac", "Upbeat", "None" };
	private static final CharSequence[] soundValues = { "beats.mp3", "beep.mp3", "bell.mp3", "chime.mp3",
		"drop.mp3", "echo.mp3", "gong.mp3", "jazz.mp3", "sonic.mp3", "tictac.mp3", "upbeat.mp3", "none" };

	/**
	 * Index in soundValues of the sound, matched by name prefix as getSoundUri does; null, empty
	 * or "default" take defaultSound first. -1 when nothing matches.
	 */
	private static int soundIndex(String sound, String defaultSound) {
		if (sound == null || sound.length() == 0 || sound.equals("default"))
			sound = defaultSound;
		if (sound != null) {
			for (int i = 0; i < soundNames.length; i++) {
				if (sound.startsWith(soundNames[i]))
					return i;
			}
		}
		return -1;
	}

	private static String soundValueFor(String sound, String defaultSound) {
		int i = soundIndex(sound, defaultSound);
		return i < 0 ? defaultSound : soundValues[i].toString();
	}

	/**
	 * Label of a sound value, for example ("echo.mp3", x) gives "Echo" and (null, "gong.mp3") gives
	 * "Gong". An unknown name plays the default notification sound, so it reads "Default".
	 */
	public static String soundLabelFor(String sound, String defaultSound) {
		int i = soundIndex(sound, defaultSound);
		return i < 0 ? "Default" : soundLabels[i].toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_blank);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Alert Settings");

		getFragmentManager().beginTransaction().replace(android.R.id.content,
				new AlertSettingsFragment()).commit();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
