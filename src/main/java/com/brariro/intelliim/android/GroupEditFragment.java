/*
 * Edits a contact group, meaning its name and which buddies of its account belong to it. A new
 * group is built when there is no "item_group_key" argument. onActivityCreated loads or builds the
 * GroupName and starts a loader over the account's buddies, and onLoadFinished records the current
 * members and checks their rows. Saving checks that there is a name and at least one contact. A
 * changed name replaces the group, while an unchanged name adds and removes only the changed
 * members. Afterwards the host shows the group's details or drops this pane.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brariro.intelliim.android.contacts.ContactListAdapter;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactGroups;
import com.brariro.intelliim.db.ContactProvider;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.db.GroupName;
import com.brariro.intelliim.msgs.MsgAddGroupReq;
import com.brariro.intelliim.msgs.MsgDeleteGroupReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Group edit fragment. The interface is defined by the layout file.
 */
public class GroupEditFragment extends Fragment implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * groupKey 0 means the group is not stored yet; save sets the key once the group is added.
     */
    private GroupName group;
    /**
     * Members as of the last load, compared with the checked set on save; null until the first
     * load finishes.
     */
    private HashSet<Long> contactKeys;
    private ContactListAdapter adapter;
    private Button cancelButton;
    private Button saveButton;
    private EditText groupNameField;
    private ListView listView;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();

		if (bundle.getLong("item_group_key", 0) > 0) {
			group = GroupName.getGroupName(getArguments().getLong("item_group_key"));
		} else {
			// New group
			long acctKey = bundle.getLong("item_acct_key", 0L);
			group = new GroupName();
			group.acctKey = acctKey;
			group.groupKey = 0;
			group.name = "";
		}
		groupNameField.setText(group.name);
		
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);

        adapter = new ContactListAdapter(getActivity(), null, "No Contacts");
        listView.setAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Returns true only when something was saved. It returns false after showing an alert, whose
     * OK button uses this fragment's no-op dialog listener, so it only dismisses.
     */
    private boolean save() {
        String groupName = groupNameField.getText().toString().trim();
        if (groupName.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle("You must specify the Group Name")
            .setNegativeButton("OK", this);
            builder.show();
        } else {
        	// Checked ids come from the adapter's own set, which onItemClick and onLoadFinished
        	// keep up to date.
        	HashSet<Long> ids = adapter.getCheckedIds();
        	if (ids == null || ids.size() == 0) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	            .setTitle("You must select at least one Contact")
	            .setNegativeButton("OK", this);
	            builder.show();
        	} else {
        		long acctId = Account.getAcctId(group.acctKey);
        		// A new group always takes this path, since its stored name is empty. An existing
        		// group is deleted under its old name on the server and locally, and then re-added
        		// under the new name with every checked contact. For example, renaming "Work" to
        		// "Office" with 3 checked contacts deletes Work and adds Office with those 3. A
        		// contact with no id is linked locally but left out of the request.
        		if (!groupName.equals(group.name)) {
        			if (group.groupKey > 0) {
		        		MsgDeleteGroupReq delGroupReq = new MsgDeleteGroupReq();
		        		delGroupReq.accountId = acctId;
		        		delGroupReq.groupName = group.name;
		        		SocketConnection.sendWithId(delGroupReq.accountId, delGroupReq);
		        		ContactGroups.deleteGroup(group.acctKey, group.name);
		        		GroupName.deleteGroupName(group.groupKey, false);
        			}
        			
        			MsgAddGroupReq req = new MsgAddGroupReq();
	        		req.accountId = acctId;
	        		req.groupName = groupName;
	        		req.contactIds = new ArrayList<String>(ids.size());
	        		for (Long k : ids) {
	        			ContactGroups.addGroup(k, group.acctKey, groupName);
	        			String id = Contact.getContactId(k);
	        			if (id != null)
	        				req.contactIds.add(id);
	        		}
	        		SocketConnection.sendWithId(acctId, req);
	        		// The returned key lets onClick open the new group's details.
	        		group.groupKey = GroupName.addGroupName(group.acctKey, groupName, true);
        		} else {
        			// Name unchanged, so compare old and new contacts
        			for (Long k : ids) {
        				if (!contactKeys.contains(k)) {
		        			ContactGroups.addGroup(k, group.acctKey, group.name);
		                	Contact.updateContactGroups(k, acctId);
        				}
        			}
        			
        			for (Long k : contactKeys) {
        				if (!ids.contains(k)) {
		        			ContactGroups.removeGroup(k, group.name);
		                	Contact.updateContactGroups(k, acctId);
        				}
        			}
        		}
        		return true;
        	}
        }
        return false;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onClick(View v) {
    	// Cancel goes straight to navigation without saving; a failed save keeps the editor open.
    	if (v == saveButton && !save())
    		return;

    	Activity activity = getActivity();
    	FragmentManager fragmentManager = null;
    	// Only these two hosts provide a fragment manager. In any other host the fragment fills
    	// its own activity, which is finished, first opening GroupItemDetailActivity when the
    	// group has a key.
    	if (activity instanceof ConversationListActivity) {
    		fragmentManager = ((ConversationListActivity)activity).getSupportFragmentManager();
    	} else if (activity instanceof GroupItemListActivity) {
    		fragmentManager = ((GroupItemListActivity)activity).getSupportFragmentManager();
    	}
    	if (fragmentManager == null) {
    		if (group.groupKey > 0) {
    			Intent intent = new Intent(getActivity(), GroupItemDetailActivity.class);
   				intent.putExtra("item_group_key", group.groupKey);
    			startActivity(intent);
    		}
    		activity.finish();
    	} else {
    		// A stored group replaces this pane with its details. A new group that was cancelled
    		// has no key, so the pane is just removed.
    		if (group.groupKey > 0) {
    			Bundle arguments = new Bundle();
    			arguments.putLong("item_group_key", group.groupKey);
    			
    	        GroupItemDetailFragment fragment = new GroupItemDetailFragment();
    	        fragment.setArguments(arguments);

    	        fragmentManager.beginTransaction().replace(R.id.detail_fragment, fragment).commit();
    		} else
    			fragmentManager.beginTransaction().remove(this).commit();
    	}
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), Uri.withAppendedPath(ContactProvider.contentUri, "buddies/" + group.acctKey), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		
        // Membership is rebuilt from the ContactGroup table by account key and group name on every
        // load.
        contactKeys = new HashSet<Long>();

        String cols[] = new String[2];
        cols[0] = Long.toString(group.acctKey);
        cols[1] = group.name;
        Cursor groupCursor = DatabaseHelper.getDatabase().rawQuery("select contactKey from ContactGroup where acctKey=? and name=?", cols);
        while (groupCursor.moveToNext()) {
            contactKeys.add(groupCursor.getLong(0));
        }
        groupCursor.close();

		// Adapter item ids are used as contact keys. Rows are checked in both the ListView and the
		// adapter, because save reads the adapter's set.
		for (int i=0; i < adapter.getCount(); i++) {
			Long contactKey = adapter.getItemId(i);
			if (contactKeys.contains(contactKey)) {
                listView.setItemChecked(i, true);
                adapter.setChecked(contactKey, true);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // toggleChecked returns the new state, which the row's selected look mirrors.
        view.setSelected(adapter.toggleChecked(id));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before onActivityCreated, which uses these views.
		View root = inflater.inflate(R.layout.fragment_groupedit_detail, container, false);
		listView = (ListView)root.findViewById(R.id.listView);
        groupNameField = (EditText)root.findViewById(R.id.groupName);
        saveButton = (Button)root.findViewById(R.id.saveButton);
        cancelButton = (Button)root.findViewById(R.id.cancelButton);
		return root;
	}
}
