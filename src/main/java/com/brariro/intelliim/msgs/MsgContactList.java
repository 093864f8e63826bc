/*
 * Reads an account's contacts as a short count of MsgContactInfo followed by a short count of
 * MsgContactStatus records, each read with readObjectInto into a fresh instance.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.ArrayList;
import java.util.List;

public class MsgContactList extends Streamable
{
	public long accountId;
	public List<MsgContactInfo> contacts;
	public List<MsgContactStatus> statuses;
	
	public MsgContactList() {
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		short count = reader.readShort(0);
		// Capacity is at least 1, and a count of 0 or less skips the loop, leaving an empty list
		// rather than null.
		contacts = new ArrayList<MsgContactInfo>(count > 0 ? count : 1);
		while (count-- > 0) {
			MsgContactInfo contact = new MsgContactInfo();
			if (reader.readObjectInto(contact) != null) {
				contacts.add(contact);
			}
		}
		count = reader.readShort(0);
		statuses = new ArrayList<MsgContactStatus>(count > 0 ? count : 1);
		while (count-- > 0) {
			MsgContactStatus status = new MsgContactStatus();
			if (reader.readObjectInto(status) !=  null) {
				statuses.add(status);
			}
		}
	}
}
