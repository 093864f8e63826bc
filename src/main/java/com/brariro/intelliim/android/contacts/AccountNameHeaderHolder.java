/*
 * Inflates the account header row for both account header kinds and stores a holder in the view's
 * tag. Later binds then reuse the three looked-up widgets instead of searching the row again.
 */
package com.brariro.intelliim.android.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brariro.intelliim.android.R;

public class AccountNameHeaderHolder {

	public TextView accountName;
	public Button statusButton;
	public TextView noMessages;

	public static View create(LayoutInflater inflater, ViewGroup parent) {
		View row = inflater
				.inflate(R.layout.account_name_header_row_view, parent, false);
		AccountNameHeaderHolder holder = new AccountNameHeaderHolder();
		holder.accountName = (TextView) row.findViewById(R.id.account_name);
		holder.statusButton = (Button) row.findViewById(R.id.myStatusButton);
		holder.noMessages = (TextView) row.findViewById(R.id.no_messages);
		row.setTag(holder);
		return row;
	}
}
