package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. It holds a long owner id, then the group name.
 */
public class MsgDeleteGroupReq extends Streamable {
	public long ownerId;
	public String groupName;
	
	public MsgDeleteGroupReq()
	{
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(ownerId);
		rs.writeString(groupName);
	}
}
