/*
 * The account is read by the intent's "acctKey" extra, and each entry of its deviceList becomes
 * one row in list order, so a row's position is also its index in deviceList. A confirmed removal
 * sends MsgDeleteDeviceReq for that device, removes the entry from deviceList, stores the
 * serialized list back in the account row, and removes the row from the adapter. Keeping the list
 * and the adapter shrinking together keeps positions aligned for later taps.
 */
package com.brariro.intelliim.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.AccountDevice;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.msgs.MsgDeleteDeviceReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.io.Serializable;

/**
 * Lists the other devices authorized for one account. Tapping one offers to remove it: the server
 * is asked to delete it, and it is dropped from the stored list without waiting for a reply.
 */
public class DeviceListReviewActivity extends ListActivity {
	private Account account;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Other Authorized Devices");
		account = Account.findByAcctKey(getIntent().getLongExtra("acctKey", 0));
		getActionBar().setSubtitle(account.name);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// Row text, for example "Pixel (android)\nLast active: " followed by the medium date, or
		// "Unknown" when lastActive is null.
		for (AccountDevice device : account.deviceList)
			adapter.add(device.deviceName + " (" + device.platform + ")\nLast active: "
					+ (device.lastActive == null ? "Unknown" : DateFormat.getMediumDateFormat(this).format(device.lastActive)));
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		new AlertDialog.Builder(this)
				.setTitle("Remove Device?")
				.setMessage(adapter.getItem(position))
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// position indexes deviceList directly, which holds only while rows and
						// list entries are removed together as below.
						AccountDevice device = account.deviceList.get(position);
						MsgDeleteDeviceReq req = new MsgDeleteDeviceReq();
						req.accountId = account.acctId;
						req.lastActive = device.lastActive;
						req.deviceId = device.deviceId;
						// The result of the send is not checked; the local removal goes ahead
						// either way.
						SocketConnection.sendWithId(req.accountId, req);

						account.deviceList.remove(position);
						ContentValues cv = new ContentValues();
						// The whole remaining list is serialized again and replaces the stored
						// deviceList column.
						cv.put("deviceList", DatabaseHelper.serialize((Serializable) account.deviceList));
						Account.updateAccount(cv, account.acctKey);
						adapter.remove(adapter.getItem(position));
					}
				}).show();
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
