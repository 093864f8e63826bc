package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. It holds a long id followed by the contact name.
 */
public class MsgAddContactReq extends Streamable
{
	public long userId;
	public String contactName;
	
	public MsgAddContactReq() {
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(userId);
		rs.writeString(contactName);
	}
}
