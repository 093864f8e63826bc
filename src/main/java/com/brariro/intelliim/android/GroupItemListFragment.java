/*
 * Lists groups from the content provider's groupNames URI through a CursorLoader, with account
 * header rows mixed in and marked by a negative member count in column 4. The adapter uses that
 * marker to choose between two row layouts. A group row click goes to the host activity through
 * OnGroupSelectedListener. A header's Add Group button opens the group editor, either in the
 * host's detail pane or in GroupEditDetailActivity. The checked row position is saved and restored
 * across recreation.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.intelliim.android.contacts.AccountNameHeaderHolder;
import com.brariro.intelliim.db.ContactProvider;

public class GroupItemListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * -1 means no row is checked; any other value is saved under "activated_position".
     */
    private int checkedPosition = -1;
    private OnGroupSelectedListener listener;
    private GroupItemAdapter adapter;
    /**
     * A no-op listener used before attach and after detach, so clicks never reach null or a
     * detached activity.
     */
    private static GroupItemListFragment.OnGroupSelectedListener EMPTY_LISTENER = new GroupItemListFragment.OnGroupSelectedListener() {
        public void onGroupSelected(long groupKey, String groupName, long acctKey, int hiddenFlag) {
        }
    };

    public GroupItemListFragment() {
        listener = EMPTY_LISTENER;
    }

    /**
     * -1 unchecks the previously checked row; any other position checks that row.
     */
    private void setActivatedPosition(int position) {
        if (position == -1) {
            this.getListView().setItemChecked(checkedPosition, false);
        } else {
            this.getListView().setItemChecked(position, true);
        }

        checkedPosition = position;
    }

    public void updateCursor(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which is left to the loader that produced it.
        adapter.swapCursor(data);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Cursor cursor = adapter.getCursor();
        // An account header row (negative member count in column 4) does nothing; its Add Group button acts.
        if (cursor != null && cursor.moveToPosition(position) && cursor.getInt(4) >= 0) {
            // Cursor columns: 0 account key, 1 name, 2 hidden flag, 3 group key. They are passed in
            // the listener's order.
            listener.onGroupSelected(cursor.getLong(3), cursor.getString(1), cursor.getLong(0), cursor.getInt(2));
        }

    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Single-choice mode is used only when the host shows details beside the list, so the
        // clicked row stays highlighted.
        this.getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the listener; otherwise attaching fails with
        // IllegalStateException.
        if (!(activity instanceof GroupItemListFragment.OnGroupSelectedListener)) {
            throw new IllegalStateException("Activity must implement fragment\'s callbacks.");
        } else {
            this.listener = (GroupItemListFragment.OnGroupSelectedListener) activity;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor and fills when the loader delivers data to
        // onLoadFinished.
        adapter = new GroupItemAdapter(this.getActivity(), null);
        this.setListAdapter(adapter);
        this.getLoaderManager().initLoader(0, null, this);
    }

    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection or selection is given, so rows come back in the provider's own column
        // layout. The rest of this class reads columns 0 to 4 by position.
        return new android.support.v4.content.CursorLoader(this.getActivity(), Uri.withAppendedPath(ContactProvider.contentUri, "groupNames"), null, null, null, null);
    }

    public void onDetach() {
        super.onDetach();
        listener = EMPTY_LISTENER;
    }

    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        this.updateCursor(loader, (Cursor) data);
    }

    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a row is checked; onViewCreated restores it through
        // setActivatedPosition.
        if (this.checkedPosition != -1) {
            outState.putInt("activated_position", this.checkedPosition);
        }

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            this.setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }

    }

    public static class GroupItemAdapter extends CursorAdapter implements View.OnClickListener {
        LayoutInflater inflater;
        Context context;

        public GroupItemAdapter(Context context, Cursor cursor) {
            // The false argument turns off automatic requery; fresh data arrives through the
            // loader.
            super(context, cursor, false);
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        public void bindView(View view, Context context1, Cursor cursor) {

            // Column 4 holds the member count; negative values mark an account header row
            int memberCount = cursor.getInt(4);
            String name = cursor.getString(1);
            if (memberCount < 0) {
                AccountNameHeaderHolder holder = (AccountNameHeaderHolder) view.getTag();
                holder.accountName.setText(name);
                // Clears any icon so the header button shows only the "Add Group" text.
                holder.statusButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.statusButton.setText("Add Group");
                // The account key stored as a Long tag is what onClick checks for and reads.
                holder.statusButton.setTag(cursor.getLong(0));
                holder.statusButton.setOnClickListener(this);
                // Looks at the next row. If there is none, or it is another header, this account
                // has no groups and a two-line "No Groups" note is shown; otherwise the note is
                // collapsed to zero lines. The adapter moves the cursor to each row before binding
                // it, so this step does not shift later rows.
                if (!cursor.moveToNext() || cursor.getInt(4) < 0) {
                    holder.noMessages.setText("No Groups");
                    holder.noMessages.setMinLines(2);
                    holder.noMessages.setMaxLines(2);
                } else {
                    holder.noMessages.setMinLines(0);
                    holder.noMessages.setMaxLines(0);
                }
            } else {
                // Column 2 is the hidden flag; any value other than 0 adds ", hidden".
                int hidden = cursor.getInt(2);
                ((TextView) view.findViewById(R.id.groupName)).setText(name);
                ((TextView) view.findViewById(R.id.groupCount)).setText((memberCount == 1 ? "1 member" : Integer.toString(memberCount) + " members") + (hidden == 0 ? "" : ", hidden"));
            }

        }

        public int getViewTypeCount() {
            // Type 0 is an account header and type 1 is a group row, as returned by
            // getItemViewType.
            return 2;
        }

        public int getItemViewType(int position) {
            // Same negative member-count test as newView, so recycled rows keep their layout.
            Cursor cursor = (Cursor) getItem(position);
            return cursor.getInt(4) < 0 ? 0 : 1;
        }

        public View newView(Context context1, Cursor cursor, ViewGroup parent) {
            int memberCount = cursor.getInt(4);
            return memberCount < 0 ? AccountNameHeaderHolder.create(inflater, parent) : inflater.inflate(R.layout.group_row_view, parent, false);
        }

        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag instanceof Long) {
                FragmentManager fragmentManager = null;
                // The context is the host activity passed in onCreate. A host in two-pane mode
                // gets the editor in its detail_fragment container; any other host gets a separate
                // editor screen.
                if (context instanceof ConversationListActivity && ((ConversationListActivity) context).twoPane) {
                    fragmentManager = ((ConversationListActivity) context).getSupportFragmentManager();
                } else if (context instanceof GroupItemListActivity && ((GroupItemListActivity) context).twoPane) {
                    fragmentManager = ((GroupItemListActivity) context).getSupportFragmentManager();
                }

                if (fragmentManager == null) {
                    Intent intent = new Intent(context, GroupEditDetailActivity.class);
                    // Only the account key is sent, so the editor starts with no group key, for a
                    // new group.
                    intent.putExtra("item_acct_key", ((Long) tag).longValue());
                    context.startActivity(intent);
                } else {
                    GroupEditFragment fragment = new GroupEditFragment();
                    Bundle arguments = new Bundle();
                    arguments.putLong("item_acct_key", ((Long) tag).longValue());
                    fragment.setArguments(arguments);
                    fragmentManager.beginTransaction().replace(R.id.detail_fragment, fragment).commit();
                }
            }

        }
    }

    public interface OnGroupSelectedListener {
        /**
         * Arguments follow the cursor columns 3, 1, 0 and 2, as passed in onListItemClick.
         */
        void onGroupSelected(long groupKey, String groupName, long acctKey, int isHidden);
    }
}
