/*
 * Writes a request to add one contact, as the account id long followed by the contact id string.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgAddContactReq extends Streamable
{
	public long accountId;
	public String contactId;
	
	public MsgAddContactReq() {
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(contactId);
	}
}
