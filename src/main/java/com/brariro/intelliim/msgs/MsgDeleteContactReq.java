package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. It has the same layout as MsgAddContactReq: a long id, then the contact
 * name.
 */
public class MsgDeleteContactReq extends Streamable 
{
	public long userId;
	public String contactName;
	
	public MsgDeleteContactReq()
	{
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(userId);
		rs.writeString(contactName);
	}
}
