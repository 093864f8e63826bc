/*
 * Marks messages in a room as read up to a sequence, with one layout both ways: account id long,
 * room id string, sequence long. readFrom and writeTo must change together.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgConfMessageReadReq extends Streamable
{
	public long accountId;
	public String roomId;
	public long sequence;
	
	public MsgConfMessageReadReq()
	{
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		roomId = reader.readString(null);
		sequence = reader.readLong(0);
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(roomId);
		writer.writeLong(sequence);
	}
	
}
