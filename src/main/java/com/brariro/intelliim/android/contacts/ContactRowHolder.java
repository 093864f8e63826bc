/*
 * Inflates a contact row without attaching it to the parent and caches its five widgets in a
 * holder stored as the row's tag. The adapter's bindView reads that holder to fill in the name,
 * status, presence icon, avatar and status time.
 */
package com.brariro.intelliim.android.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brariro.intelliim.android.R;

public class ContactRowHolder {
	TextView nameView;
	TextView statusView;
	ImageView statusIcon;
	ImageView avatar;
	TextView statusTime;
	
	public static View create(LayoutInflater inflater, ViewGroup parent) {
        View row = inflater.inflate(R.layout.contact_row_view, parent,false);
        ContactRowHolder holder = new ContactRowHolder();
        
        holder.nameView = (TextView)row.findViewById(R.id.contact_name_textview);
        holder.statusView = (TextView)row.findViewById(R.id.contact_status_textview);
        holder.statusIcon = (ImageView)row.findViewById(R.id.contact_status_imageview);
        holder.avatar = (ImageView)row.findViewById(R.id.contact_imageview);
        holder.statusTime = (TextView)row.findViewById(R.id.contact_status_time_textview);
        row.setTag(holder);
        return row;
    }
}
