package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Write-only request. memberIds is created empty in the constructor, so writeTo works without
 * setup.
 */
public class MsgAddGroupReq extends Streamable {
	public long ownerId;
	public String groupName;
	public List<String> memberIds;
	
	public MsgAddGroupReq()
	{
		memberIds = new ArrayList<String>();
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(ownerId);
		rs.writeString(groupName);
		// A short count precedes the member strings. An empty list writes just a zero count.
		rs.writeShort(memberIds.size());
		for (String mem : memberIds) {
			rs.writeString(mem);
		}
	}
}
