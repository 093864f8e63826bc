/*
 * Shows one section of the contact list, backed by a loader-driven cursor and the contact adapter.
 * The section number from the fragment arguments is used as the loader id, which picks the
 * provider URI, and it also picks the empty text. Tapping a contact opens its details in the
 * detail pane or in a separate activity. A long press enters a multi-choice mode whose listener
 * counts checked rows per account. When all checked rows belong to one account, it can start a
 * one-to-one or group chat.
 */
package com.brariro.intelliim.android.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brariro.intelliim.android.ChatScreenActivity;
import com.brariro.intelliim.android.ContactDetailsActivity;
import com.brariro.intelliim.android.ContactDetailsFragment;
import com.brariro.intelliim.android.ConversationListActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactProvider;

import java.util.HashMap;

public class ContactListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
	ContactListAdapter adapter;

	AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {

		MenuItem startChatItem;
		// Maps each account key to the number of checked rows from that account; rebuilt each time
		// the action mode starts and dropped when it ends.
		HashMap<Long, Integer> checkedCounts; 
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contact_list_context, menu);
			startChatItem = mode.getMenu().findItem(R.id.startChat);
			checkedCounts = new HashMap<Long, Integer>();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because nothing in the menu is changed here; the chat item is enabled
			// and shown in onItemCheckedStateChanged.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			startChatItem = null;
			checkedCounts = null;
		}

		// Counts the checked rows per account; chatting is only offered
		// while all checked contacts belong to a single account.
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// The position is looked up in the adapter's cursor to find the row's account key;
			// unchecking a key that has no count is ignored.
			if (adapter.getCursor().moveToPosition(position))
			{
				Long key = adapter.getCursor().getLong(ContactListAdapter.PROV_ACCOUNT_KEY_COLUMN);
				Integer count = checkedCounts.get(key);
				if (checked)
				{
					checkedCounts.put(key, count == null ? 1 : count + 1);
				}
				else
				{
					if (count != null)
					{
						if (count == 1)
							checkedCounts.remove(key);
						else
							checkedCounts.put(key, count - 1);
					}
				}
			}

			
			mode.setTitle(Integer.toString(getListView().getCheckedItemCount()));
            
			// Example: checking two contacts from account A gives {A=2} and the item shows; also
			// checking one from B gives {A=2, B=1} and hides it.
			startChatItem.setEnabled(checkedCounts.keySet().size() == 1);
			startChatItem.setVisible(checkedCounts.keySet().size() == 1);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
            switch (item.getItemId()) {
            	case R.id.startChat:
            		if (checkedCounts.keySet().size() == 1)
            		{
            			// With exactly one account in the map, its single key is the account the
            			// new room is created under.
            			Long accountKey = checkedCounts.keySet().toArray(new Long[1])[0];
            			// Checked ids come from the adapter's getItemId, which returns the contact
            			// id of each contact row.
            			long[] contactKeys = getListView().getCheckedItemIds();
            			if (contactKeys.length == 1)
            			{
	            			Intent chatIntent = new Intent(getActivity(), ChatScreenActivity.class);
	            			chatIntent.putExtra("chatRoomKey", ChatRooms.createRoom(accountKey, Contact.getContactId(contactKeys[0]), true));
	        				startActivity(chatIntent);
            			}
            			else if (contactKeys.length > 1)
            			{
            				Intent chatIntent = new Intent(getActivity(), ChatScreenActivity.class);
	            			chatIntent.putExtra("chatRoomKey", ChatRooms.createGroupRoom(accountKey, contactKeys, true));
	        				startActivity(chatIntent);
            			}
            		}
            		mode.finish();
            		handled = true;
            		break;
            }
            return handled;

		}
	};
	
	public void swapCursor(Loader<Cursor> loader, Cursor c) {
		adapter.swapCursor(c);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows are disabled by the adapter, so the item here is expected to be a contact
		// row, and its contact id column is passed as args_contactKey.
		Cursor item = (Cursor)adapter.getItem(position);
		if (item == null)
			return;
		
		FragmentActivity activity = getActivity();
		
		if (activity instanceof ConversationListActivity && ((ConversationListActivity)activity).twoPane)
		{
			Bundle arguments = new Bundle();
			arguments.putLong("args_contactKey", item.getLong(ContactListAdapter.PROV_ID_COLUMN));
			ContactDetailsFragment fragment = new ContactDetailsFragment();
			fragment.setArguments(arguments);

			getFragmentManager().beginTransaction()
                .replace(R.id.detail_fragment, fragment)
                .commit();
		}
		else
		{
			Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
            intent.putExtra("args_contactKey", item.getLong(ContactListAdapter.PROV_ID_COLUMN));
            startActivity(intent);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The section number is reused as the loader id. Section 1 loads favorites with No
		// Favorites as empty text, 2 loads groups, and 0 or any other value loads all contacts;
		// all sections other than 1 use No Contacts.
		int contactDisplayType = getArguments().getInt("args_section_number");
		
		// The adapter starts without a cursor and receives one when the loader finishes.
		adapter = new ContactListAdapter(getActivity(), null, (contactDisplayType == 1) ? "No Favorites" : "No Contacts");
		this.setListAdapter(adapter);

		getLoaderManager().initLoader(contactDisplayType, null, this);

		// Modal multiple choice starts the action mode defined by choiceListener on a long press.
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(choiceListener);
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		//null projection returns every column
		switch(id)
		{
		case 1:
			return new CursorLoader(getActivity(),
					Uri.withAppendedPath(ContactProvider.contentUri, "favorites"), null, null,
					null, null);
		case 2:
			return new CursorLoader(getActivity(),
					Uri.withAppendedPath(ContactProvider.contentUri, "groups"), null, null,
					null, null);
		case 0:
		default:
			return new CursorLoader(getActivity(),
					ContactProvider.contentUri, null, null,
					null, null);
		}
	}

	@Override
	public void onLoadFinished(
			Loader loader,
			Object cursor) {
		swapCursor(loader, (Cursor) cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the cursor so the list no longer reads from the loader's data once it is reset.
		adapter.swapCursor(null);
	}
}
