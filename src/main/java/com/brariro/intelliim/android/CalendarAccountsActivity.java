/*
 * Reads the device calendars through the calendar provider once READ_CALENDAR is held, asking for
 * it first and closing the screen if it is refused. loadCalendars fills the list rows and the
 * parallel calendarIds, then checks each row whose id is in the account's stored calendar list.
 * onStop gathers the checked ids in row order and writes them only when they differ from the
 * stored list, then notifies account observers and calls SyncHelper.wakeNotifier. The account
 * comes from the intent's "acctKey" extra, 0 when it is absent.
 */
package com.brariro.intelliim.android;

import android.Manifest;
import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.AccountProvider;

import java.util.ArrayList;

/**
 * Lists the device calendars with a check box each. The checked calendar ids, as strings (the
 * form SyncHelper compares), are saved for one account when the screen stops.
 */
public class CalendarAccountsActivity extends ListActivity {
	private long acctKey;
	/**
	 * Parallel to the list rows. Stays null until the calendars are read, so nothing is saved
	 * without calendar access.
	 */
	private ArrayList<String> calendarIds;

	/**
	 * Both lists are rebuilt from scratch, so row i of the adapter and calendarIds[i] always come
	 * from the same cursor row.
	 */
	private void loadCalendars() {
		calendarIds = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		String[] projection = { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.ACCOUNT_NAME };
		// Sorted by account name, so the calendars of one account sit together in the list.
		Cursor cursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, null, null,
				CalendarContract.Calendars.ACCOUNT_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				calendarIds.add(cursor.getString(0));
				names.add(cursor.getString(1) + " (" + cursor.getString(2) + ")");
			}
			cursor.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

		// Matching is plain string equality, so stored ids must be in the same decimal-string form
		// the cursor returns.
		ArrayList<String> used = Account.getCalendarList(acctKey);
		for (int i = 0; i < calendarIds.size(); i++)
			getListView().setItemChecked(i, used.contains(calendarIds.get(i)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Calendar with Meetings");
		acctKey = getIntent().getLongExtra("acctKey", 0);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// The request code is not checked in onRequestPermissionsResult, so any result arriving
		// there is taken as this request's.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
			loadCalendars();
		else
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CALENDAR }, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, as when the request is interrupted, counts as refused and closes
		// the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			loadCalendars();
		else
			finish();
	}

	@Override
	protected void onStop() {
		if (calendarIds != null) {
			ArrayList<String> checked = new ArrayList<String>();
			for (int i = 0; i < calendarIds.size(); i++) {
				if (getListView().isItemChecked(i))
					checked.add(calendarIds.get(i));
			}
			// ArrayList.equals also compares order, so the same ids stored in another order count
			// as a change and are rewritten in row order.
			if (!checked.equals(Account.getCalendarList(acctKey))) {
				Account.updateCalendarList(acctKey, checked);
				// updateCalendarList does not notify, so account screens are told here.
				getContentResolver().notifyChange(AccountProvider.CONTENT_URI, null);
				SyncHelper.wakeNotifier();
			}
		}
		super.onStop();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Finishing still runs onStop, so the selection is saved on the up button as well.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
