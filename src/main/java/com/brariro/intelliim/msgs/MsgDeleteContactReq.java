/*
 * Writes a request to remove one contact from an account, as the account id long followed by the
 * contact id string.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgDeleteContactReq extends Streamable 
{
	public long accountId;
	public String contactId;
	
	public MsgDeleteContactReq()
	{
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(contactId);
	}
}
