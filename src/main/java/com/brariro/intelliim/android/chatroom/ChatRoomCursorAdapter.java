/*
 * Binds a ChatRooms cursor that mixes account header rows and chat room rows to list views. Column
 * 1 picks the row kind: 0 means an account header, and any other value means a chat room row.
 * newView and getItemViewType make the same choice, so ListView reuses each kind only with its own
 * holder layout, and bindView fills the holder stored in the view's tag. Header rows carry a
 * presence button, and the adapter handles its clicks itself. getItemId exposes column 6, which
 * the list fragment uses as the chat room key.
 */
package com.brariro.intelliim.android.chatroom;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brariro.intelliim.android.MyStatusActivity;
import com.brariro.intelliim.android.R;
import com.brariro.intelliim.android.contacts.AccountNameHeaderHolder;
import com.brariro.intelliim.db.PresenceStatus;

import java.util.Date;

/**
 * Shows the conversation fragments from ChatRooms cursor
 * 
 */
public class ChatRoomCursorAdapter extends CursorAdapter implements
        View.OnClickListener {

    /**
     * Opaque dark red, used for the room name when column 5 marks the room unread.
     */
    private static final int unreadColor = Color.argb(255, 191, 0, 0);
    /**
     * Shown under a header that has no chat room rows after it; the fragment picks the text per
     * list.
     */
    private String emptyText;
    private Context context;

    /**
     * autoRequery is false because fresh cursors arrive through swapCursor from the fragment's
     * CursorLoader, so the adapter does not watch the cursor itself.
     */
    public ChatRoomCursorAdapter(Context context, Cursor c,
            String emptyRoomsText) {
        // autoRequery is disabled
        super(context, c, false);
        emptyText = emptyRoomsText;
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor,
            ViewGroup parent) {
        View v;
        // Uses the same test as getItemViewType, so the inflated layout always matches the view
        // type ListView reuses it under.
        if (cursor.getInt(1) == 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = AccountNameHeaderHolder.create(inflater, parent);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = ChatRoomRowHolder.createView(inflater, parent);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        switch (cursor.getInt(1)) {
        case 0:
            AccountNameHeaderHolder accountNameHeaderHolder = (AccountNameHeaderHolder) view
                    .getTag();
            // Column 9 is the presence status code; PresenceStatus maps it to both the button icon
            // and the label.
            int presenceStatus = cursor.getInt(9);

            accountNameHeaderHolder.statusButton
                    .setCompoundDrawablesWithIntrinsicBounds(
                            PresenceStatus.getStatusIcon(presenceStatus, false),
                            0, 0, 0);
            accountNameHeaderHolder.statusButton
                    .setText(PresenceStatus.getStatusLabel(presenceStatus));
            // The tag holds column 0 as a Long, which onClick passes to the status dialog; this
            // adapter is the listener for every header button.
            accountNameHeaderHolder.statusButton.setTag(cursor.getLong(0));
            accountNameHeaderHolder.statusButton.setOnClickListener(this);

            accountNameHeaderHolder.accountName.setText(cursor.getString(3));
            // Peeks at the following row and leaves the cursor one row further on. If there is no
            // next row, or it is another header (column 1 of 0 or less), this account has no rooms
            // and the empty text is shown on two lines.
            if (!cursor.moveToNext() || cursor.getInt(1) <= 0) {

                accountNameHeaderHolder.noMessages.setText(emptyText);
                accountNameHeaderHolder.noMessages.setMinLines(2);
                accountNameHeaderHolder.noMessages.setMaxLines(2);
            } else {
                // Zero lines collapses the text view, so a header that is followed by rooms shows
                // no empty message.
                accountNameHeaderHolder.noMessages.setMinLines(0);
                accountNameHeaderHolder.noMessages.setMaxLines(0);
            }
            break;
        default:
            ChatRoomRowHolder holder = (ChatRoomRowHolder) view.getTag();
            holder.name.setText(cursor.getString(3));
            holder.lastMessage.setText(cursor.getString(4));
            // Column 2 is a time in seconds, with 0 meaning none. For example, 1000 becomes new
            // Date(1000000) ms, which is formatted as a month-day date and a 12-hour time.
            long time = cursor.getLong(2);
            if (time == 0) {
                holder.lastDate.setText("");
                holder.lastTime.setText("");
            } else {
                Date d = new Date(time * 1000);
                holder.lastDate.setText(DateFormat.format("MMM dd", d));
                holder.lastTime.setText(DateFormat.format("h:mm a", d));
            }

            // A non-zero column 5 marks the room unread. The else branch resets the color because
            // a reused view keeps the last color set on it.
            if (cursor.getInt(5) != 0) {
                holder.name.setTextColor(unreadColor);
            } else {
                holder.name.setTextColor(Color.BLACK);
            }

            // A non-zero column 8 marks a group room, which picks the group fallback icon and
            // hides the presence icon.
            boolean isGroup = (cursor.getInt(8) != 0);

            // decode the avatar bitmap
            byte[] data = cursor.getBlob(7);
            // A null blob and bytes that BitmapFactory cannot decode both give null, and both fall
            // back to the stock group or person icon.
            Bitmap image = (data == null) ? null : BitmapFactory
                    .decodeByteArray(data, 0, data.length);

            if (image == null) {
                int icon = isGroup ? R.drawable.social_group
                        : R.drawable.social_person;
                holder.avatar.setImageResource(icon);
            } else {
                holder.avatar.setImageBitmap(image);
            }

            // statusImage is null when the row layout has no view with that id; in that case the
            // presence icon is skipped.
            if (holder.statusImage != null) {
                if (isGroup) {
                    // INVISIBLE keeps the icon's space in the layout.
                    holder.statusImage.setVisibility(View.INVISIBLE);
                } else {
                    holder.statusImage.setVisibility(View.VISIBLE);
                    // Column 10 becomes the boolean second argument of getStatusIcon; header rows
                    // pass false here.
                    int icon = PresenceStatus.getStatusIcon(cursor.getInt(9),
                            cursor.getInt(10) != 0);
                    holder.statusImage.setImageResource(icon);
                }
            }
            break;
        }
    }

    @Override
    public long getItemId(int position) {
        // getItem moves the cursor to the position and returns it, or returns null when the
        // adapter has no valid cursor; in that case the id is 0.
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            return cursor.getLong(6);
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            // Header rows are type 0 and room rows are type 1; having no cursor also gives 0.
            if (cursor.getInt(1) == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only room rows are enabled, so headers never reach the fragment's onListItemClick.
        return (getItemViewType(position) == 1);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Only the header status buttons carry a Long tag; any other view clicked through this
        // listener is ignored.
        if (tag instanceof Long) {
            MyStatusActivity.showUpdateStatusDialog(context, ((Long) tag));
        }
    }

}
