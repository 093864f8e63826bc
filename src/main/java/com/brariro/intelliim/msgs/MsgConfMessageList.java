/*
 * Decodes a page of conference messages for a room: header fields, a counted MsgConfMessage list,
 * completion and since-time fields, an optional participant map, the last message id and optional
 * deleted sequences. Each count is a short, and each block is fully consumed before the next
 * field.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Read-only message. Unlike messages, participants and deletedSequences can stay null.
 */
public class MsgConfMessageList extends Streamable
{
	public long accountId;
	public String roomId;
	public boolean hasMore;
	public List<MsgConfMessage> messages;
	public HashMap<String, String> participants;
	public boolean complete;
	public long sinceTime;
	public long lastMessageId;
	public ArrayList<Long> deletedSequences;	

	public MsgConfMessageList() {
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		roomId = reader.readString(null);
		hasMore = reader.readBoolean(false);
		int i, count = reader.readShort(0);
		messages = new ArrayList<MsgConfMessage>(count+1);
		for (i = 0; i < count; i++) {
			MsgConfMessage msg = new MsgConfMessage();
			// A message is added whenever readObjectInto returns non-null, unlike the identity
			// check in MsgAccountConfigUpdate.
			if (reader.readObjectInto(msg) != null)
				messages.add(msg);
		}
		// this count is read but not used
		reader.readShort(0);
		// complete passes true as its read default, whereas hasMore defaults to false.
		complete = reader.readBoolean(true);
		sinceTime = reader.readLong(0);
		count = reader.readShort(0);
		if (count > 0) {
			participants = new HashMap<String, String>(count);
			for (i = 0; i < count; i++) {
				String key = reader.readString(null);
				String val = reader.readString(null);
				// Both strings are read before the check, so a null key or value drops the pair
				// without leaving unread data behind.
				if (key != null && val != null) {
					participants.put(key, val);
				}
			}
		} else
			participants = null;
			
		lastMessageId = reader.readLong(0);
		count = reader.readShort(0);
		// When count is zero, deletedSequences keeps whatever value it already had.
		if (count > 0) {
			deletedSequences = new ArrayList<Long>(count);
			while (count-- > 0) {
				long id = reader.readLong(0);
				// Ids of 0 or less are consumed but dropped; for example, a count of 3 with ids 5,
				// 0 and 7 leaves [5, 7].
				if (id > 0)
					deletedSequences.add(Long.valueOf(id));
			}
		} 
	}
}
