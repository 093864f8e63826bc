/*
 * Shows one contact loaded from the local database by the "args_contactKey" argument and lets the
 * user toggle it as a favorite or send an add request, delete it, open a chat with it, or choose
 * its groups. onCreateView must run first: it stores the inflater and finds the views that
 * onActivityCreated fills and wires to this fragment's onClick. onActivityCreated also sets the
 * contact and groups fields that onClick later reads. Changes write the local database, send a
 * request through SocketConnection, or both, and most then call notifyChange on
 * ContactProvider.contentUri so contact lists reload. Inside ConversationListActivity the fragment
 * is a pane swapped through the fragment manager; elsewhere it fills its own activity.
 */
package com.brariro.intelliim.android;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactGroups;
import com.brariro.intelliim.db.ContactProvider;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.db.PresenceStatus;
import com.brariro.intelliim.msgs.MsgAddContactReq;
import com.brariro.intelliim.msgs.MsgDeleteContactReq;
import com.brariro.intelliim.msgs.MsgUpdateContactGroupsReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.ArrayList;

/**
 * Contact details fragment. The interface is defined by the layout file.
 */
public class ContactDetailsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Saved by onCreateView so that addRow, called later from onActivityCreated, can inflate
	 * detail rows.
	 */
	private LayoutInflater inflater;
	private TextView nameText;
	private TextView groupsText;
	private Button addButton;
	private Button deleteButton;
	private Button chatButton;
	private Button editButton;
	private ImageView statusImage;
	private ImageView contactImage;
	private LinearLayout detailsLayout;
	
	/**
	 * Stays null when no contact matches the key; then no click listeners are set, so onClick can
	 * only run with a loaded contact.
	 */
	private Contact contact;
	/**
	 * Group names shown in the Groups row; the edit dialog pre-checks these and replaces the list
	 * on OK.
	 */
	private ArrayList<String> groups;
	
	/**
	 * Inflates one two_column_row with no parent, sets its title and value, and appends it to
	 * layout. The value TextView is returned so a caller can rewrite it later, as is done for the
	 * Groups row. With links true, Linkify.ALL turns web, email, phone and map text into clickable
	 * links.
	 */
	private TextView addRow(LinearLayout layout, String title, String text, boolean links) {
		View row = inflater.inflate(R.layout.two_column_row, null);
		
		((TextView)row.findViewById(R.id.name)).setText(title);
		TextView valueView = (TextView)row.findViewById(R.id.value);
		valueView.setText(text);
		if (links)
			Linkify.addLinks(valueView, Linkify.ALL);
		
		layout.addView(row);
		return valueView;
	}
	
	/**
	 * Joins names with ", ", so ["Work", "Family"] shows "Work, Family"; a null or empty list
	 * shows "none". groupsText must already be set.
	 */
	private void updateGroupsText() {
		if (groups == null || groups.size() == 0)
			groupsText.setText("none");
		else {
	    	StringBuilder str = new StringBuilder();
	    	String sep = "";
	    	for (String g : groups) {
	    		str.append(sep).append(g);
	    		sep = ", ";
	    	}

	    	groupsText.setText(str.toString());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing argument yields key 0L; whatever getContact returns for it is null-checked
		// below.
		long contactKey = getArguments().getLong("args_contactKey", 0L);
		contact = Contact.getContact(DatabaseHelper.getDatabase(), contactKey);
		if (contact != null) {
			statusImage.setImageResource(PresenceStatus.getStatusIcon(contact.status, contact.isFavorite));
			nameText.setText(contact.name);
			// decodeByteArray returns null for bytes it cannot decode, so the social_person
			// fallback also covers unreadable image data.
			Bitmap bitmap = contact.image == null ? null : BitmapFactory.decodeByteArray(contact.image, 0, contact.image.length);
			if (bitmap != null)
				contactImage.setImageBitmap(bitmap);
			else
				contactImage.setImageResource(R.drawable.social_person);
			
			chatButton.setOnClickListener(this);
			// Buddies get a favorite toggle label, and a non-buddy with status 9 gets "Accept
			// Request"; any other non-buddy keeps the layout's text. onClick sends an add request
			// for every non-buddy, whatever the label reads.
			if (contact.isBuddy) {
				addButton.setText(contact.isFavorite ? "Remove from Favorites" : "Add to Favorites");
			} else if (contact.status == 9) {
				addButton.setText("Accept Request");
			}
			addButton.setOnClickListener(this);
			if (contact.status == 9) {
				deleteButton.setText("Delete Request");
			}
			deleteButton.setOnClickListener(this);
			// Group editing is offered only for buddies; for others the button is removed from the
			// layout.
			if (contact.isBuddy) {
				editButton.setOnClickListener(this);
			} else
				editButton.setVisibility(View.GONE);
			
			if (contact.activity == null) {
				addRow(detailsLayout, "Status", PresenceStatus.getStatusLabel(contact.status), false);
			} else {
				addRow(detailsLayout, "Status", PresenceStatus.getStatusLabel(contact.status) + " [" + contact.activity + "]", false);
			}
			
			// A null or zero presence time adds no Updated row.
			if (contact.presenceTime != null && contact.presenceTime.getTime() > 0) {
		    	String separator = "at ";
				// Age is in whole minutes. For example, 150 minutes gives 150/60 = 2, so "2 hours
				// (2h) ago"; 4325 minutes gives 4325/1440 = 3, so "3 days (3d) ago". A time in the
				// future gives a negative age, which shows "now". At 100 days (144000 minutes) or
				// more, s stays null and no row is added.
				int age = (int)((System.currentTimeMillis() - contact.presenceTime.getTime()) / 60000);
				String s = null;
				if (age <= 1)
					s = "now";
				else if (age < 60) {
					s = Integer.toString(age) + " minutes (" + age + "m) ago";
				} else if (age / 60 == 1) {
					s = "1 hour (1h) ago";
				} else if (age / 60 < 24) {
					s = Integer.toString(age / 60) + " hours (" + (age / 60) + "h) ago";
				} else if (age / 1440 == 1) {
					s = "1 day (1d) ago";
				} else if (age / 1440 < 100) {
					s = Integer.toString(age / 1440) + " days (" + (age / 1440) + "d) ago";
				}
				if (s != null) {
					// A second line gives the exact time, formatted with the device's medium date
					// and time formats.
					s += "\n" + separator +
							DateFormat.getMediumDateFormat(getActivity()).format(contact.presenceTime) + ", " +
							DateFormat.getTimeFormat(getActivity()).format(contact.presenceTime);
					addRow(detailsLayout, "Updated", s, false);
				}
			}
			
			// An empty note is skipped. Note, email and full address are linkified; the other rows
			// are not.
			if (contact.note != null && contact.note.length() > 0)
				addRow(detailsLayout, "Note", contact.note, true);
			if (contact.email != null)
				addRow(detailsLayout, "Email", contact.email, true);
	
			if (contact.tzName != null)
				addRow(detailsLayout, "Time Zone", contact.tzName, false);
			if (contact.office != null) {
				addRow(detailsLayout, "Office", contact.office, false);
			}
			if (contact.company != null)
				addRow(detailsLayout, "Company", contact.company, false);
	
			// The full address is shown only when all five parts are present. Otherwise only the
			// country is shown, if it is set, and the other address parts are dropped.
			if (contact.street != null && contact.city != null && contact.state != null && contact.postalCode != null && contact.country != null) {
				addRow(detailsLayout, "Address", contact.street + ", " +
						contact.city + ", " +
						contact.state + ", " +
						contact.postalCode + ", " +
						contact.country, true);
			} else if (contact.country != null)
				addRow(detailsLayout, "Country", contact.country, false);
			
			// The row is created with "none" and then filled, so groupsText is set before
			// updateGroupsText reads it.
			groups = ContactGroups.getGroupNames(contact.contactKey);
			groupsText = addRow(detailsLayout, "Groups", "none", false);
			updateGroupsText();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == deleteButton) {
			// Kept because inside the dialog listener, this refers to the listener and not to the
			// fragment.
			final Fragment f = this;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle("Delete Contact?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The server request is sent and the contact is deleted locally at once,
					// without waiting for any reply.
					MsgDeleteContactReq req = new MsgDeleteContactReq();
					req.accountId = Account.getAcctId(contact.acctKey);
					req.contactId = contact.contactId;
					SocketConnection.sendWithId(req.accountId, req);
					
					Contact.deleteContact(contact.acctKey, req.contactId);
					// Inside ConversationListActivity this fragment is one pane and is removed. Anywhere
					// else it fills the activity, which is finished.
					if (getActivity() instanceof ConversationListActivity) {
						getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(f).commit();
					} else {
						getActivity().finish();
					}
					// Lets observers of the contact provider drop the deleted contact.
					getActivity().getContentResolver().notifyChange(ContactProvider.contentUri, null);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else if (v == addButton) {
	    	// Flips the favorite flag locally, refreshes the icon and the label, and stores it.
	    	// The server then gets the contact's full group list, with favorite state carried as a
	    	// "#Favorites" entry. For example, groups [Work] with favorite on send [Work,
	    	// #Favorites], and with favorite off send [Work].
	    	if (contact.isBuddy) {
		    	contact.isFavorite = !contact.isFavorite;
		    	statusImage.setImageResource(PresenceStatus.getStatusIcon(contact.status, contact.isFavorite));
		    	addButton.setText(contact.isFavorite ? "Remove from Favorites" : "Add to Favorites");
		    	
		    	ContentValues values = new ContentValues();
		    	values.put("isFavorite", contact.isFavorite);
		    	Contact.updateContact(values, contact.contactKey);
		    	getActivity().getContentResolver().notifyChange(ContactProvider.contentUri, null);
		    	
		    	// Update groups
		    	MsgUpdateContactGroupsReq req = new MsgUpdateContactGroupsReq();
		    	req.accountId = Account.getAcctId(contact.acctKey);
		    	req.contactId = contact.contactId;
		    	req.groupNames = ContactGroups.getGroupNames(contact.contactKey);
		    	if (contact.isFavorite)
		    		req.groupNames.add("#Favorites");
		    	
		        SocketConnection.sendWithId(req.accountId, req);
	    	} else {
	    		// Non-buddies only get a request sent and a toast; nothing changes locally.
	    		MsgAddContactReq req = new MsgAddContactReq();
	    		req.accountId = Account.getAcctId(contact.acctKey);
	    		req.contactId = contact.contactId;
	            SocketConnection.sendWithId(req.accountId, req);
	            Toast.makeText(getActivity(), "Add Request Sent", Toast.LENGTH_SHORT).show();
	    	}
		} else if (v == chatButton) {
			// A key of zero or less means no room was made, and the click does nothing.
			long chatRoomKey = ChatRooms.createRoom(contact.acctKey, contact.contactId, true);
			if (chatRoomKey > 0) {
		        // Inside ConversationListActivity the chat replaces this pane in detail_fragment.
		        // Otherwise a separate chat screen is started.
		        if (getActivity() instanceof ConversationListActivity) {
		    		Bundle arguments = new Bundle();
		    		arguments.putLong("chatRoomKey", chatRoomKey);
		    		ChatRoomFragment fragment = new ChatRoomFragment();
		    		fragment.setArguments(arguments);
	
		    		getFragmentManager().beginTransaction().replace(R.id.detail_fragment, fragment).commit();
		        } else {
		        	Intent intent = new Intent(getActivity(), ChatScreenActivity.class);
		        	intent.putExtra("chatRoomKey", chatRoomKey);
		        	startActivity(intent);
		        }
			}
		} else if (v == editButton) {
			// The cursor lists the account's group names. If it is empty, it is closed at once;
			// otherwise the list view below closes it when it leaves the window, that is, when the
			// dialog goes away.
			final Cursor groupCursor = getActivity().getContentResolver().query(
					Uri.withAppendedPath(ContactProvider.contentUri, "groupNames/" + contact.acctKey), null, null, null, null);
			// With no groups the cursor is closed at once, and Yes opens the group editor for the contact's account.
			if (groupCursor.getCount() == 0) {
    			groupCursor.close();
    			// Query the user whether to create a new group
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        		.setTitle("There are no Groups")
        		.setMessage("Do you want to add a new Group?")
        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				startActivity(new Intent(getActivity(), GroupEditDetailActivity.class).putExtra("item_acct_key", contact.acctKey));
        			}
        		})
        		.setNegativeButton("No", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				
        			}
        		});
        		builder.show();
			} else {
		    	final ListView listView = new ListView(getActivity()) {
					@Override
					protected void onDetachedFromWindow() {
		    			groupCursor.close();
						super.onDetachedFromWindow();
					}
		    	};
		    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		    	listView.setAdapter(new GroupItemListFragment.GroupItemAdapter(getActivity(), groupCursor));
		    	// Pre-checks each row whose group name (cursor column 1) is already in groups;
		    	// this relies on adapter positions matching cursor positions.
		    	for (int i=0; i < listView.getCount(); i++) {
		    		if (groupCursor.moveToPosition(i) && groups.contains(groupCursor.getString(1)))
		    			listView.setItemChecked(i, true);
		    	}
		    	
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle("Select Groups for Contact")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				        SparseBooleanArray checked = listView.getCheckedItemPositions();
				        
				        // All of the contact's group links are cleared and only the checked ones
				        // are re-added, so unchecked groups are removed. checked.get returns false
				        // for positions the user never touched.
				        ContactGroups.deleteGroupsForContact(contact.contactKey);
				        ArrayList<String> newNames = new ArrayList<String>();
				        for (int i=0; i < listView.getCount(); i++) {
				        	if (checked.get(i) && groupCursor.moveToPosition(i)) {
				        		String groupName = groupCursor.getString(1);
				        		newNames.add(groupName);
				        		ContactGroups.addGroup(contact.contactKey, contact.acctKey, groupName);
				        	}
				        }
				        // Keeps groups in step so the row text and a later dialog show the new
				        // selection.
				        groups = newNames;
				        updateGroupsText();
				        Contact.updateContactGroups(contact.contactKey, Account.getAcctId(contact.acctKey));
				        getActivity().getContentResolver().notifyChange(ContactProvider.contentUri, null);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setView(listView);
				builder.show();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before onActivityCreated, which relies on the inflater and every view found here.
		this.inflater = inflater;
		View root = inflater.inflate(R.layout.activity_contact_details, container, false);
		statusImage = (ImageView)root.findViewById(R.id.statusImage);
		nameText = (TextView)root.findViewById(R.id.name);
		contactImage = (ImageView)root.findViewById(R.id.contactImage);
		addButton = (Button)root.findViewById(R.id.addButton);
		deleteButton = (Button)root.findViewById(R.id.deleteButton);
		chatButton = (Button)root.findViewById(R.id.chatButton);
		editButton = (Button)root.findViewById(R.id.editButton);
		detailsLayout = (LinearLayout)root.findViewById(R.id.contactDetails);
		return root;
	}
}
