/*
 * Inflates a group header row and stores a holder with its two labels and edit button in the row's
 * tag. The adapter fills the labels, keeps the shown group name in groupName and tags the edit
 * button with the group key.
 */
package com.brariro.intelliim.android.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brariro.intelliim.android.R;

public class GroupHeaderHolder {
	TextView groupNameView;
	TextView accountNameView;
	Button editButton;
	String groupName;

	public static View create(LayoutInflater inflater, ViewGroup parent) {
		View row = inflater.inflate(R.layout.group_header_view, parent, false);
		GroupHeaderHolder holder = new GroupHeaderHolder();
		holder.groupNameView = (TextView) row.findViewById(R.id.groupName);
		holder.accountNameView = (TextView) row.findViewById(R.id.accountName);
		holder.editButton = (Button) row.findViewById(R.id.editButton);
		
		row.setTag(holder);
		return row;
	}
}
