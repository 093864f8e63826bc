/*
 * Displays one group's members through a CursorLoader on the contact provider's group URI and
 * turns the user's multi-selection into a chat room. onCreateView must run first because
 * onActivityCreated attaches listeners to the views it finds. onActivityCreated loads the group
 * from the "item_group_key" argument before calling initLoader, because onCreateLoader builds the
 * URI from group.groupKey. Row clicks toggle ids in the adapter and relabel the chat button.
 * Delete asks through a dialog whose buttons call back into this fragment. Edit and delete either
 * change the host's fragments or end the host activity.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.intelliim.android.contacts.ContactListAdapter;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactGroups;
import com.brariro.intelliim.db.ContactProvider;
import com.brariro.intelliim.db.GroupName;
import com.brariro.intelliim.msgs.MsgDeleteGroupReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.HashSet;

/**
 * Shows the members of a single group and lets the user chat with them,
 * hide, edit or delete the group.
 */
public class GroupItemDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * Loaded in onActivityCreated; displayProp 0 means shown in the Groups tab and any other value
     * means hidden.
     */
    private GroupName group;

    private TextView groupNameView;
    private ListView listView;
    private Button chatButton;
    private Button hideButton;
    private Button deleteButton;
    private Button editButton;
    /**
     * Created in onActivityCreated, so clicks and loader callbacks depend on that having run.
     */
    private ContactListAdapter adapter;

    private void startChat() {
        // A null result from the adapter is treated as an empty selection.
        HashSet<Long> checked = adapter.getCheckedIds();
        if(checked == null) {
            checked = new HashSet<Long>();
        }
        if(checked.size() == 0) { //if none are selected, consider ALL of them being selected
            for (int i = 0; i < adapter.getCount(); i++) {
                checked.add(adapter.getItemId(i));
            }
        }
        long cRoomKey = 0;

        // Exactly one id opens a one-to-one room with that row's contact, and more than one opens
        // a group room. For example, a group of 3 with nothing checked gets all 3 ids added above
        // and takes the group-room branch.
        if (checked.size() == 1) {
            // The one-element array holds the only id in the set.
            long id = checked.toArray(new Long[1])[0];
            cRoomKey = ChatRooms.createRoom(group.acctKey, Contact.getContactId(id), true);
        } else if (checked.size() > 1) {
            cRoomKey = ChatRooms.createGroupRoom(group.acctKey, checked, true);
        }

        // cRoomKey stays 0 for an empty member list, so nothing is opened then.
        if(cRoomKey > 0) {
            Intent intent = new Intent(this.getActivity(), ConversationListActivity.class);
            intent.putExtra("arg_chat_room_key", cRoomKey);
            startActivity(intent);
        }
    }

    /**
     * Zero matches startChat's rule that an empty selection means every member.
     */
    private void updateChatButtonText(int selectionCount) {
        switch(selectionCount) {
            case 0:
                chatButton.setText("Send Message to All members");
                break;
            case 1:
                chatButton.setText("Send Message to 1 selected member");
                break;
            default:
                chatButton.setText("Send Message to " + selectionCount + " selected members");
        }
    }

    private void toggleHidden() {
        // Flips between 0 and 1, persists the value by group key, then relabels; any nonzero value
        // becomes 0 (shown).
        group.displayProp = (group.displayProp == 0 ? 1 : 0);
        GroupName.setDisplayProp(group.groupKey, group.displayProp);

        updateHideButtonText();
    }

    private void updateHideButtonText() {
        // The name gets a "(hidden)" suffix whenever displayProp is nonzero.
        hideButton.setText(group.displayProp == 0 ? "Hide in Groups Tab" : "Show in Groups Tab");
        groupNameView.setText(group.name + (group.displayProp == 0 ? "" : " (hidden)"));
    }

    /**
     * Fed by onLoadFinished with the loaded member cursor.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * arguments carry the group key instead.
     */
    public GroupItemDetailFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();


        // Requires arguments containing "item_group_key"; everything below reads group.
        group = GroupName.getGroupName(args.getLong("item_group_key"));

        chatButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        // Starts with the "all members" label because no row is checked yet.
        updateChatButtonText(0);
        updateHideButtonText();

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
        adapter = new ContactListAdapter(getActivity(), null, "No Contacts");
        listView.setAdapter(adapter);
        // Must follow the assignment of group, since onCreateLoader reads its key.
        getLoaderManager().initLoader(0, null, this);
    }


    /**
     * Delete confirmation; the Cancel button does nothing. The server is told first, then local
     * membership rows and the group row are removed, and finally this view is closed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            MsgDeleteGroupReq req = new MsgDeleteGroupReq();
            // The request carries the server-side account id looked up from the local account key.
            req.accountId = Account.getAcctId(group.acctKey);
            req.groupName = group.name;
            SocketConnection.sendWithId(req.accountId, req);

            ContactGroups.deleteGroup(group.acctKey, group.name);
            GroupName.deleteGroupName(group.groupKey, true);
            Activity activity = getActivity();
            // In a two-pane host only this fragment is removed; any other host activity is
            // finished, since the deleted group has nothing left to show.
            if (activity instanceof ConversationListActivity) {
                ((ConversationListActivity)activity).getSupportFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .commit();
            }
            else if(activity instanceof GroupItemListActivity) {
                ((GroupItemListActivity)activity).getSupportFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .commit();
            }
            else {
                activity.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == hideButton) {
            toggleHidden();
        }
        else if(v == chatButton) {
            startChat();
        }
        else if(v == deleteButton) {
            // This fragment is the listener for both dialog buttons, and the dialog onClick acts
            // only on the positive one.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Delete Group?")
                    .setPositiveButton("OK", this)
                    .setNegativeButton("Cancel", this)
                    .show();
        }
        else if(v == editButton) {
            Activity activity = getActivity();
            FragmentManager fm = null;
            if (activity instanceof ConversationListActivity) {
                fm = ((ConversationListActivity)activity).getSupportFragmentManager();
            }
            else if(activity instanceof GroupItemListActivity) {
                fm = ((GroupItemListActivity)activity).getSupportFragmentManager();
            }

            if(fm == null) { //no parent fragment container? start a new activity
                Intent newIntent = new Intent(getActivity(), GroupEditDetailActivity.class);
                newIntent.putExtra("item_group_key", group.groupKey);
                startActivity(newIntent);
                // Finishing here makes the edit screen replace the detail screen rather than stack
                // on it.
                activity.finish();
            }
            else {
                Bundle args = new Bundle();
                args.putLong("item_group_key", group.groupKey);

                // The edit fragment receives the same group key and replaces whatever is in the
                // detail_fragment container.
                GroupEditFragment fragment = new GroupEditFragment();
                fragment.setArguments(args);
                fm.beginTransaction()
                        .replace(R.id.detail_fragment, fragment)
                        .commit();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the provider's contentUri with "group/" and the key appended, for example
        // "group/42" for key 42, with no projection, selection or sort order.
        return new CursorLoader(getActivity(),
                android.net.Uri.withAppendedPath(ContactProvider.contentUri, "group/"+group.groupKey),
                null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_groupitem_detail, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        groupNameView = (TextView)view.findViewById(R.id.groupName);
        chatButton = (Button) view.findViewById(R.id.chatButton);
        hideButton = (Button) view.findViewById(R.id.hideButton);
        deleteButton = (Button) view.findViewById(R.id.deleteButton);
        editButton = (Button) view.findViewById(R.id.editButton);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // toggleChecked returns the row's new state; the row view mirrors it and the label shows
        // the new checked count.
        boolean selected = adapter.toggleChecked(id);
        view.setSelected(selected);

        updateChatButtonText(adapter.getCheckedIds().size());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the adapter no longer reads from it after the loader resets.
        adapter.swapCursor(null);
    }

}
