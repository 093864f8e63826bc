/*
 * Inflates one chat room row and caches its child views in a holder kept as the row's tag. The
 * adapter's bindView can then fill reused rows without looking the views up again.
 */
package com.brariro.intelliim.android.chatroom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brariro.intelliim.android.R;

/**
 * Holder for the chat room ListView rows
 */
public class ChatRoomRowHolder {
    TextView name;
    TextView lastMessage;
    TextView lastTime;
    TextView lastDate;
    ImageView avatar;
    ImageView statusImage;

    public static View createView(LayoutInflater inflater,
            ViewGroup parent) {
        // attachToRoot is false because the parent only supplies layout params; ListView adds the
        // row itself.
        View convertView = inflater.inflate(R.layout.chat_room_row_view,
                parent, false);

        ChatRoomRowHolder holder = new ChatRoomRowHolder();
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.lastMessage = (TextView) convertView
                .findViewById(R.id.lastMessage);
        holder.lastTime = (TextView) convertView.findViewById(R.id.lastTime);
        holder.lastDate = (TextView) convertView.findViewById(R.id.lastDate);
        holder.avatar = (ImageView) convertView.findViewById(R.id.imageView);
        // This is null when the layout has no view with this id, and the adapter checks for that
        // before using it.
        holder.statusImage = (ImageView) convertView
                .findViewById(R.id.contact_status_imageview);

        // Associate the holder with the view for later lookup.
        convertView.setTag(holder);
        return convertView;
    }
}
