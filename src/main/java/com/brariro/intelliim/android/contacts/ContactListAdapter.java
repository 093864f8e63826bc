/*
 * Binds one cursor that mixes account headers, group headers and contacts to list rows, choosing a
 * layout and holder from each row's type column. newView and getItemViewType must sort types the
 * same way (contact, account header, group header) so that a recycled view carries the holder
 * bindView casts to. Account header binds peek at the next row to decide whether to show an
 * empty-section message. Header buttons route back to onClick, which opens a group editor or the
 * status dialog. A set of checked ids is kept for callers that track selection.
 */
package com.brariro.intelliim.android.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brariro.intelliim.android.ConversationListActivity;
import com.brariro.intelliim.android.GroupItemDetailActivity;
import com.brariro.intelliim.android.GroupItemDetailFragment;
import com.brariro.intelliim.android.MyStatusActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.db.PresenceStatus;

import java.util.HashSet;

public class ContactListAdapter extends CursorAdapter implements View.OnClickListener {
	/**
	 * Message shown under an account header of type -1 when no contact row follows it.
	 */
	private String emptyText;
	private Context context;

	// Cursor columns are:
	// 0. PROV_ACCOUNT_KEY
	// 1. PROV_TYPE (-1,-2: header for account, -3: group header, >=0: contact)
	// 2. PROV_NAME
	// 3. PROV_ID (Contact ID)
	// 4. PROV_STATUS_MESSAGE
	// 5. PROV_PRESENCE_STATUS
	// 6. PROV_FAVORITE
	// 7. PROV_AVATAR
	// 8. PROV_MODIFY_TIME (last modified; group key on -3 rows)
	// 9. PROV_GROUP (-3 rows only)

	final static int PROV_ACCOUNT_KEY_COLUMN = 0;
	private final static int PROV_TYPE_COLUMN = 1;
	private final static int PROV_NAME_COLUMN = 2;
	final static int PROV_ID_COLUMN = 3;
	private final static int PROV_STATUS_MESSAGE_COLUMN = 4;
	private final static int PROV_PRESENCE_STATUS_COLUMN = 5;
	private final static int PROV_FAVORITE_COLUMN = 6;
	private final static int PROV_AVATAR_COLUMN = 7;
	private final static int PROV_MODIFY_TIME_COLUMN = 8;
	private final static int PROV_GROUP_DISPLAY_NAME_COLUMN = 9;

	/**
	 * Created lazily by setChecked or toggleChecked, so getCheckedIds returns null until one of
	 * them has run.
	 */
	private HashSet<Long> checkedIds = null;

	public ContactListAdapter(Context context, Cursor c, String emptyText) {
		super(context, c, false);
		this.emptyText = emptyText;
		this.context = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Contact types (>= 0) get a contact row, -1 and -2 get an account header, and anything
		// below -2 gets a group header.
		int type = cursor.getInt(PROV_TYPE_COLUMN);
		return (type >= 0) ? ContactRowHolder.create(
				LayoutInflater.from(context), parent)
				: (type >= -2) ? AccountNameHeaderHolder.create(LayoutInflater
						.from(context), parent) : GroupHeaderHolder.create(
						LayoutInflater.from(context), parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String status;
		String time;
		switch (cursor.getInt(PROV_TYPE_COLUMN)) {
		case -3: { // group header
			GroupHeaderHolder holder = (GroupHeaderHolder) view.getTag();
			String groupName = cursor
					.getString(PROV_GROUP_DISPLAY_NAME_COLUMN);
			holder.groupNameView.setText(groupName);
			holder.accountNameView.setText(cursor.getString(PROV_NAME_COLUMN));

			holder.groupName = groupName;
			// On -3 rows the modify-time column carries the group key; it becomes the edit
			// button's tag, which onClick passes on as item_group_key.
			Long key = cursor.getLong(PROV_MODIFY_TIME_COLUMN);
			holder.editButton.setTag(key);
			holder.editButton.setOnClickListener(this);
			break;
		}
		case -2: { // account header for other contacts
			AccountNameHeaderHolder holder = (AccountNameHeaderHolder) view
					.getTag();
			holder.accountName.setText(cursor.getString(PROV_NAME_COLUMN)
					+ " (Other Contacts)");
			int presence = cursor.getInt(PROV_PRESENCE_STATUS_COLUMN);
			holder.statusButton.setCompoundDrawablesWithIntrinsicBounds(PresenceStatus.getStatusIcon(presence, false), 0, 0, 0);
			holder.statusButton.setText(PresenceStatus.getStatusLabel(presence));
			// onClick passes this account key to the status dialog.
			holder.statusButton.setTag(cursor.getLong(PROV_ACCOUNT_KEY_COLUMN));
			holder.statusButton.setOnClickListener(this);
			// Peeks at the following row to see whether this account has any contacts, leaving the
			// cursor moved; the adapter positions the cursor again before each bind. If the header
			// is last or another header follows, the two-line message appears; otherwise the
			// message collapses to zero lines.
			if (!cursor.moveToNext() || cursor.getInt(PROV_TYPE_COLUMN) < 0) {
				holder.noMessages.setText("No other Contacts");
				holder.noMessages.setMinLines(2);
				holder.noMessages.setMaxLines(2);
			}
			else {
				holder.noMessages.setMinLines(0);
				holder.noMessages.setMaxLines(0);
			}
			break;
		}
		case -1: { // account header
			AccountNameHeaderHolder holder = (AccountNameHeaderHolder) view
					.getTag();
			holder.accountName.setText(cursor.getString(PROV_NAME_COLUMN));
			int presence = cursor.getInt(PROV_PRESENCE_STATUS_COLUMN);
			holder.statusButton.setCompoundDrawablesWithIntrinsicBounds(PresenceStatus.getStatusIcon(presence, false), 0, 0, 0);
			holder.statusButton.setText(PresenceStatus.getStatusLabel(presence));
			holder.statusButton.setTag(cursor.getLong(PROV_ACCOUNT_KEY_COLUMN));
			holder.statusButton.setOnClickListener(this);
			if (!cursor.moveToNext() || cursor.getInt(PROV_TYPE_COLUMN) < 0) {
				holder.noMessages.setText(emptyText);
				holder.noMessages.setMinLines(2);
				holder.noMessages.setMaxLines(2);
			}
			else {
				holder.noMessages.setMinLines(0);
				holder.noMessages.setMaxLines(0);
			}
			break;
		}
		default: {
			ContactRowHolder holder = (ContactRowHolder) view.getTag();
			holder.nameView.setText(cursor.getString(PROV_NAME_COLUMN));
			status = cursor.getString(PROV_STATUS_MESSAGE_COLUMN);
			int presence = cursor.getInt(PROV_PRESENCE_STATUS_COLUMN);
			boolean isFavorite = (cursor.getInt(PROV_FAVORITE_COLUMN) != 0);
			// A null or empty status message falls back to the presence label.
			if (status == null || status.length() == 0) {
				status = PresenceStatus.getStatusLabel(presence);
			}
			holder.statusView.setText(status);
			holder.statusIcon.setImageResource(PresenceStatus.getStatusIcon(
					presence, isFavorite));
			byte[] data = cursor.getBlob(PROV_AVATAR_COLUMN);
			// Rows without avatar bytes, or whose bytes fail to decode, hide the avatar but keep
			// its space (INVISIBLE rather than GONE).
			Bitmap image = (data == null) ? null : BitmapFactory
					.decodeByteArray(data, 0, data.length);
			

			if (image == null) {
				holder.avatar.setVisibility(View.INVISIBLE);
			} else {
				holder.avatar.setVisibility(View.VISIBLE);
				holder.avatar.setImageBitmap(image);
			}
			
			// The modify time is read as seconds since the epoch; zero or less leaves the time
			// label blank.
			int modifyTime = cursor.getInt(PROV_MODIFY_TIME_COLUMN);
			time = "";
			if (modifyTime > 0)
			{
				// Example: 5400 seconds ago is 90 minutes, which is not under 60, so it becomes 1
				// hour and the label reads 1h. At 100 days or more the label stays empty.
				int duration = (int)(System.currentTimeMillis() / 1000) - modifyTime;
				duration /= 60;
				//duration is in minutes
				if (duration <= 1)
					time = "now";
				else if (duration < 60)
					time = Integer.toString(duration) + "m";
				else
				{
					duration /= 60;
					//duration is in hours
					if (duration < 24)
						time = Integer.toString(duration) + "h";
					else
					{
						duration /= 24;
						//duration is in days
						if (duration < 100)
							time = Integer.toString(duration) + "d";
					}
				}
			}
			holder.statusTime.setText(time);
			break;
		}
		}
	}

	

	/**
	 * Adds or removes one id; a duplicate add leaves the set unchanged, and removing an absent id
	 * does nothing.
	 */
	public void setChecked(Long id, boolean checked) {
		if (checkedIds == null)
			checkedIds = new HashSet<Long>();

		if (checked)
			checkedIds.add(id);
		else
			checkedIds.remove(id);
	}

	/**
	 * Flips an id's membership and returns its new state: true when it was just added, false when
	 * it was removed.
	 */
	public boolean toggleChecked(Long id) {
		if (checkedIds == null)
			checkedIds = new HashSet<Long>();

		boolean checked = false;
		if (checkedIds.remove(id)) {
			checked = false;
		} else {
			checkedIds.add(id);
			checked = true;
		}
		return checked;
	}

	public HashSet<Long> getCheckedIds() {
		return checkedIds;
	}

	@Override
	public long getItemId(int position) {
		Cursor cursor = (Cursor) getItem(position);
		// Returns the contact id on contact rows; the list builds its checked item ids from this
		// value, and also asks for positions of a previous, longer cursor (0 then).
		return cursor != null && position < cursor.getCount() ? cursor.getLong(PROV_ID_COLUMN) : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 0 for contact rows, 1 for either account header type and 2 for group headers,
		// matching the layouts newView picks; a null item reports 0.
		Cursor cursor = (Cursor) getItem(position);
		int itemViewType = 0;
		if (cursor != null) {
			itemViewType = cursor.getInt(PROV_TYPE_COLUMN);
			itemViewType = (itemViewType >= 0) ? 0 : (itemViewType >= -2) ? 1
					: 2;
		}
		return itemViewType;
	}

	@Override
	public int getViewTypeCount() {
		// One count per holder type returned by getItemViewType.
		return 3;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only contact rows are enabled, so header rows are not clickable list items.
		return getItemViewType(position) == 0;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Both header buttons store a Long tag; the group edit button is told apart from the
		// status button by its text being Edit.
		if (tag instanceof Long) {
			if (v instanceof Button)
			{
				Button button = (Button)v;
				if (button.getText().equals("Edit"))
				{
					// In the two-pane layout the group editor replaces the detail pane; otherwise
					// it opens as its own activity.
					if (context instanceof ConversationListActivity && ((ConversationListActivity)context).twoPane)
					{
						Bundle arguments = new Bundle();
		                arguments.putLong("item_group_key", (Long)tag);
		                GroupItemDetailFragment fragment = new GroupItemDetailFragment();
		                fragment.setArguments(arguments);
		                ((ConversationListActivity)context).getSupportFragmentManager().beginTransaction()
		                        .replace(R.id.detail_fragment, fragment)
		                        .commit();
					}
					else
					{
						Intent detailIntent = new Intent(context, GroupItemDetailActivity.class);
						detailIntent.putExtra("item_group_key", (Long)tag);
						context.startActivity(detailIntent);
					}
				}
				else
				{
					// The status button's tag is the account key set in bindView.
					MyStatusActivity.showUpdateStatusDialog(context, ((Long)tag).longValue());
				}
			}
		}
	}
}
