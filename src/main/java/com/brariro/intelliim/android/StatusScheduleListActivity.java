/*
 * Shows each schedule as a row through a nested ArrayAdapter. Edits go one of two ways:
 * StatusScheduleEditActivity is launched with the account key and, for an existing schedule, its
 * list index, or the row is deleted or reordered in place from a context menu. The adapter, the
 * schedules field and account.statusList hold one shared list object, so changes made through the
 * account alter what the adapter renders. The observer's adapter refresh is posted to the window's
 * handler so that it runs on the UI thread.
 */
package com.brariro.intelliim.android;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.intelliim.serial.ServerMessageHandler;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.AccountProvider;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.db.PresenceStatus;
import com.brariro.intelliim.db.StatusSchedule;
import com.brariro.intelliim.msgs.MsgContactStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists one account's status schedules. Every change made here writes the whole list back to the
 * account and pushes it to the server. The list is re-read on each resume, and while resumed an
 * observer on the account provider reloads it.
 */
public class StatusScheduleListActivity extends ListActivity {
	/**
	 * Renders one schedule per row. Rows are inflated only when no recycled view is supplied, so
	 * every field below must be set on each call or a row would keep a previous schedule's values.
	 * The resource id 0 given to super is not used, because getView inflates its own layout.
	 */
	public class StatusScheduleAdapter extends ArrayAdapter<StatusSchedule> {
		LayoutInflater inflater;
		
		public StatusScheduleAdapter(Context context, List<StatusSchedule> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				row = inflater.inflate(R.layout.activity_status_schedule_list_row, parent, false);
			}
			
			StatusSchedule schedule = getItem(position);
			row.setTag(schedule);
			
			TextView nameText = (TextView) row.findViewById(R.id.name);
			nameText.setText(schedule.name);

			// The long status name is shortened to "DND" to fit the row; other names are shown as
			// returned.
			String statusName = MsgContactStatus.statusName(schedule.statusValue);
			if (statusName.equals("Do-Not-Disturb"))
				statusName = "DND";
			TextView timesText = (TextView) row.findViewById(R.id.status_times);
			timesText.setText(statusName + ", " + StatusScheduleEditActivity.formatTime(schedule.dayOfWeek) +
					" - " + StatusScheduleEditActivity.formatTime(schedule.startTime));
			
			// INVISIBLE rather than GONE keeps each image's space, so the row layout does not
			// shift between enabled and disabled schedules. Disabled rows show the off label in
			// place of the status icon.
			if (schedule.enabled) {
				((ImageView) row.findViewById(R.id.offText)).setVisibility(View.INVISIBLE);
				((ImageView) row.findViewById(R.id.statusImage)).setVisibility(View.VISIBLE);
				((ImageView) row.findViewById(R.id.statusImage)).setImageResource(PresenceStatus
						.getStatusIcon(schedule.statusValue, false));
			} else {
				((ImageView) row.findViewById(R.id.offText)).setVisibility(View.VISIBLE);
				((ImageView) row.findViewById(R.id.statusImage)).setVisibility(View.INVISIBLE);
			}

			TextView timezoneText = (TextView) row.findViewById(R.id.timeZone);
			timezoneText.setText(schedule.description);
			
			TextView daysText = (TextView) row.findViewById(R.id.days);
			daysText.setText(StatusScheduleEditActivity.formatDays(schedule.endTime));
			
			TextView noteText = (TextView) row.findViewById(R.id.note);
			// A null note and an empty note both display the placeholder "[no note]".
			noteText.setText((schedule.message == null || schedule.message.equals("")) ? "[no note]" : schedule.message);
			
			return row;
		}
	}
	
	/**
	 * Replaced by reload, so the current value must be read each time rather than cached
	 * elsewhere.
	 */
	Account account;
	
	List<StatusSchedule> schedules;
	
	StatusScheduleAdapter adapter;
	
	ListView listView;
	
	/**
	 * Registered only between onResume and onPause.
	 */
	ContentObserver accountObserver;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes schedules, which is the same list object as account.statusList, so
		// it indexes both.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		int position = info.position;
		switch (item.getItemId()) {
		case R.id.deleteButton:
			account.statusList.remove(position);
			break;
		// Editing returns early, so nothing is written or pushed here; the editor saves the change
		// itself.
		case R.id.editButton:
			Intent intent = new Intent(this, StatusScheduleEditActivity.class);
			intent.putExtra("acctKey", account.acctKey);
			intent.putExtra("index", position);
			startActivity(intent);
			return true;
		case R.id.moveUpButton:
			// The first row cannot move up and the last cannot move down. For example, with three
			// schedules, moving down position 2 leaves the order unchanged but still reaches the
			// write and push below.
			if (position != 0)
				Collections.swap(account.statusList, position, position - 1);
			break;
		case R.id.moveDownButton:
			if (position != account.statusList.size() - 1) Collections.swap(account.statusList, position, position + 1);
			break;
		}
		
		// The whole list is serialized into the account's statusList column and then sent to the
		// server, even when the action changed nothing.
		ContentValues cv = new ContentValues();
		cv.put("statusList", DatabaseHelper.serialize(account.statusList));
		Account.updateAccount(cv, account.acctKey);
		
		ServerMessageHandler.pushStatusScheduleUpdate(account);

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status_schedule_list);
		
		// A missing acctKey extra defaults to 0.
		account = Account.findByAcctKey(getIntent().getLongExtra("acctKey", 0));
		
		schedules = account.statusList;
		// An account without schedules gets a new empty list stored back on it, so the account and
		// the adapter share one list from the start.
		if (schedules == null) {
			schedules = account.statusList = new ArrayList<StatusSchedule>();
		}
		
		adapter = new StatusScheduleAdapter(getApplicationContext(), schedules);
		
		listView = getListView();
		listView.setAdapter(adapter);
		// Tapping a row opens the editor for that row's index.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(StatusScheduleListActivity.this, StatusScheduleEditActivity.class);
				intent.putExtra("acctKey", account.acctKey);
				intent.putExtra("index", position);
				startActivity(intent);	
			}
			
		});
		
		// The long-press menu is built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(listView);
		
		accountObserver = new ContentObserver(null) {

			@Override
			public void onChange(boolean selfChange) {
				// The one-argument form forwards to the two-argument form, so both delivery paths
				// reload.
				onChange(selfChange, null);
			}

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				reload();

				// notifyDataSetChanged must run on the UI thread, so it is posted to the window's
				// handler instead of being called here.
				getWindow().getDecorView().getHandler().post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
			
		};
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_status_schedule, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_status_schedule, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Adding passes no index extra, unlike the two edit paths.
		case R.id.addButton:
			Intent intent = new Intent(this, StatusScheduleEditActivity.class);
			intent.putExtra("acctKey", account.acctKey);
			startActivity(intent);
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Re-reads the account by key and refills schedules rather than reassigning it, so the adapter
	 * keeps its reference; an account with no list (the last schedule deleted) leaves it empty.
	 */
	private void reload() {
		account = Account.findByAcctKey(account.acctKey);
		schedules.clear();
		if (account.statusList != null)
			schedules.addAll(account.statusList);
		account.statusList = (ArrayList<StatusSchedule>) schedules;
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration in onResume, so no reload runs while
		// another screen, such as the editor, is in front.
		getContentResolver().unregisterContentObserver(accountObserver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The editor saves while this screen is paused, so the list is re-read here; a later
		// delete or move would otherwise write the stale list back.
		reload();
		adapter.notifyDataSetChanged();
		
		getContentResolver().registerContentObserver(AccountProvider.CONTENT_URI,
				true, accountObserver);
	}

}
