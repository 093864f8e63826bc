/*
 * Serializes one account's credentials and four update sequence numbers for the outgoing stream,
 * and has no readFrom. writeTo emits a long, three strings, then four longs, and the receiver
 * depends on this exact order.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgAccountAuth extends Streamable
{
	public long accountId;
	public String acctType;
	public String userid;
	public String cookie;
	public long updSequenceConfig;
	public long updSequenceContacts;
	public long updSequenceMessages;
	public long updSequenceStatus;
	
	public MsgAccountAuth() 
	{
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(acctType);
		writer.writeString(userid);
		writer.writeString(cookie);
		writer.writeLong(updSequenceConfig);
		writer.writeLong(updSequenceContacts);
		writer.writeLong(updSequenceMessages);
		writer.writeLong(updSequenceStatus);
	}
}
