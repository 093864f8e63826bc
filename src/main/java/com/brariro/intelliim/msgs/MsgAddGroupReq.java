/*
 * Writes a new group for an account: the id, the name, then a short count and one string per
 * member id.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Write-only request. contactIds is created empty in the constructor, so writeTo works without
 * setup.
 */
public class MsgAddGroupReq extends Streamable {
	public long accountId;
	public String groupName;
	public List<String> contactIds;
	
	public MsgAddGroupReq()
	{
		contactIds = new ArrayList<String>();
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(groupName);
		// The count precedes the names so the reader knows how many strings follow; an empty list
		// writes 0 and nothing after it.
		writer.writeShort(contactIds.size());
		for (String mem : contactIds) {
			writer.writeString(mem);
		}
	}
}
