/*
 * Decodes a contact search reply: accountId, a hasMore flag, a short count, that many nested
 * MsgSearchContact records, then an error string.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.ArrayList;
import java.util.List;

public class MsgSearchContactsResp extends Streamable {
	public long accountId;
	public List<MsgSearchContact> contacts;
	public boolean hasMore;
	public String errorMessage;
	
	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0L);
		hasMore = reader.readBoolean(false);
		short count = reader.readShort(0);
		// Capacity is at least 1, so a zero or negative count still yields an empty, non-null list
		// and the loop runs zero times.
		contacts = new ArrayList<MsgSearchContact>(count > 0 ? count : 1);
		for (int i = 0; i < count; ++i) {
			MsgSearchContact contact = new MsgSearchContact();
			// A record is added only when readObjectInto returns this same instance.
			if (reader.readObjectInto(contact) == contact)
				contacts.add(contact);
		}
		errorMessage = reader.readString(null);
	}
}
