/*
 * Writes a request that sets a contact's groups: accountId, contactId, the group count as a short,
 * then each group name.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.List;

public class MsgUpdateContactGroupsReq extends Streamable {
	public long accountId;
	public String contactId;
	public List<String> groupNames;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(contactId);
		// groupNames must be non-null. The count comes before the names so the reader knows how
		// many strings follow.
		writer.writeShort(groupNames.size());
		for (String group : groupNames)
			writer.writeString(group);
	}
}
