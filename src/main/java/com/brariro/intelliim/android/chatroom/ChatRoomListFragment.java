/*
 * Lists either every chat room or only the unread ones, depending on the "args_section_number"
 * argument, which also serves as the loader id. onActivityCreated builds the adapter with no
 * cursor and starts the loader. onCreateLoader picks the provider URI from that id, and
 * onLoadFinished hands the result to onCursorLoaded, which swaps it into the adapter. For the full
 * list (id 0), the row count can also send the user to account setup or to contacts. A tap opens
 * the room by its key, and a multi-select action mode deletes the checked rooms.
 */
package com.brariro.intelliim.android.chatroom;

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

import com.brariro.intelliim.android.AccountSettingsActivity;
import com.brariro.intelliim.android.ChatScreenActivity;
import com.brariro.intelliim.android.ContactListActivity;
import com.brariro.intelliim.android.ChatRoomFragment;
import com.brariro.intelliim.android.ConversationListActivity;
import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.ChatRoomProvider;

public class ChatRoomListFragment extends ListFragment implements
LoaderManager.LoaderCallbacks {
    /**
     * Being static, it is shared by every instance in the process, so the single-row redirect
     * happens at most once per process.
     */
    private static boolean firstLoad = true;

    ChatRoomCursorAdapter adapter;

    /**
     * The cursor is swapped before the checks, so the list shows the new rows even when the user
     * is sent to another screen.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        if (cursor != null && loader.getId() == 0) {
            // This runs on every load of the full list, not just the first, so each empty result
            // opens account settings and shows the toast again.
            if (cursor.getCount() == 0) {
                startActivity(new Intent(getActivity(), AccountSettingsActivity.class));
                MyApplication.showToast("Please Add an Account...", true, true);
            } else if (firstLoad && cursor.getCount() == 1) {
                firstLoad = false;
                if (MyApplication.isTwoPaneOn()) {
                    getActivity().getActionBar().setSelectedNavigationItem(2);
                }
                else {
                    startActivity(new Intent(getActivity(), ContactListActivity.class));
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor != null) {
            // Column 6 is the chat room key, the same value getItemId returns; keys of 0 or less
            // are ignored.
            long chatRoomKey = cursor.getLong(6);
            if (chatRoomKey > 0) {
                FragmentActivity activity = getActivity();
                // The two-pane layout shows the room in the detail pane; otherwise a separate chat
                // screen starts. Both paths pass the key under "chatRoomKey".
                if (activity instanceof ConversationListActivity && ((ConversationListActivity) activity).twoPane) {
                    Bundle arguments = new Bundle();
                    arguments.putLong("chatRoomKey", chatRoomKey);
                    ChatRoomFragment fragment = new ChatRoomFragment();
                    fragment.setArguments(arguments);
                    // replace discards any room fragment already in the pane, and with no back
                    // stack entry, Back does not return to it.
                    getFragmentManager().beginTransaction().replace(R.id.detail_fragment, fragment).commit();
                }
                else {
                    Intent intent = new Intent(getActivity(), ChatScreenActivity.class);
                    intent.putExtra("chatRoomKey", cursor.getLong(6));
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the fragment number from the arguments
        int fragmentType = getArguments().getInt("args_section_number");

        // The adapter starts with no cursor and fills in once the loader delivers one. Type 0 gets
        // the general empty text, and any other value gets the unread one.
        adapter = new ChatRoomCursorAdapter(getActivity(), null, 
                fragmentType == 0 ? "No Messages" : "No Unread Messages");

        // Set the adapter.
        setListAdapter(adapter);
        // The fragment type doubles as the loader id, so onCreateLoader receives it as id and
        // onCursorLoaded reads it as loader.getId().
        getLoaderManager().initLoader(fragmentType, null, this);

        // Set the edit mode
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                case R.id.deleteButton:
                    // getCheckedItemIds returns the adapter's ids, which are the column 6 chat
                    // room keys, so each checked room is deleted by its key.
                    for (long roomKey : getListView().getCheckedItemIds()) {
                        ChatRooms.deleteRoom(roomKey);
                    }
                    // Called once after all the checked rooms are deleted. Finishing the mode then
                    // ends the selection.
                    ChatRoomProvider.notifyChanged();
                    mode.finish();
                    handled = true;
                    break;
                default:
                    break;
                }
                // false leaves any other menu item to the default handling.
                return handled;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.chat_room_context, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the running count of checked rows.
                mode.setTitle(Integer.toString(getListView().getCheckedItemCount()));
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false means the menu inflated in onCreateActionMode needs no update.
                return false;
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 1 loads the provider's "unread" sub-path, and every other id loads the full URI. Null
        // projection, selection and sort leave the columns and their order to the provider, and
        // the adapter's fixed column indexes rely on that order.
        if (id == 1) {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(ChatRoomProvider.CONTENT_URI, "unread"), null, null, null, null);
        }
        else {
            return new CursorLoader(getActivity(), ChatRoomProvider.CONTENT_URI, null, null, null, null);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type makes data an Object; here it is always the Cursor from one
        // of the CursorLoaders built above.
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        adapter.swapCursor(null);
    }
}
