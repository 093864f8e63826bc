/*
 * Writes a request to delete a group from an account, as the account id long followed by the group
 * name string.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgDeleteGroupReq extends Streamable {
	public long accountId;
	public String groupName;
	
	public MsgDeleteGroupReq()
	{
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(groupName);
	}
}
