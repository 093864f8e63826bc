package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only message. Unlike messages, properties and messageIds can stay null.
 */
public class MsgConfMessageList extends Streamable
{
	public long conferenceId;
	public String nextToken;
	public boolean hasMore;
	public List<MsgConfMessage> messages;
	public java.util.HashMap<String, String> properties;
	public boolean complete;
	public long sinceTime;
	public long lastMessageId;
	public ArrayList<Long> messageIds;	

	public MsgConfMessageList() {
	}

	@Override
	public void readFrom(DataReader rs) {
		conferenceId = rs.readLong(0);
		nextToken = rs.readString(null);
		hasMore = rs.readBoolean(false);
		int i, count = rs.readShort(0);
		messages = new ArrayList<MsgConfMessage>(count+1);
		for (i = 0; i < count; i++) {
			MsgConfMessage msg = new MsgConfMessage();
			// This checks only for non-null, unlike the same-instance check in
			// MsgAccountConfigUpdate.
			if (rs.readObjectInto(msg) != null)
				messages.add(msg);
		}
		// this count is read but not used
		rs.readShort(0);
		// complete passes true as its read default.
		complete = rs.readBoolean(true);
		sinceTime = rs.readLong(0);
		count = rs.readShort(0);
		if (count > 0) {
			properties = new java.util.HashMap<String, String>(count);
			for (i = 0; i < count; i++) {
				String key = rs.readString(null);
				String val = rs.readString(null);
				// Pairs with a null key or value are consumed but not stored.
				if (key != null && val != null) {
					properties.put(key, val);
				}
			}
		} else
			properties = null;
			
		lastMessageId = rs.readLong(0);
		count = rs.readShort(0);
		// When count is zero, messageIds keeps whatever value it already had.
		if (count > 0) {
			messageIds = new ArrayList<Long>(count);
			while (count-- > 0) {
				long id = rs.readLong(0);
				// Ids of zero or below are read, to keep the stream aligned, but not stored.
				if (id > 0)
					messageIds.add(Long.valueOf(id));
			}
		} 
	}
}
