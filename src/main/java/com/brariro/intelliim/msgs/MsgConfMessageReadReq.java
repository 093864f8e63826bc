package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Symmetric message. The same three fields are read and written in the same order.
 */
public class MsgConfMessageReadReq extends Streamable
{
	public long conferenceId;
	public String userId;
	public long messageId;
	
	public MsgConfMessageReadReq()
	{
	}

	@Override
	public void readFrom(DataReader rs) {
		conferenceId = rs.readLong(0);
		userId = rs.readString(null);
		messageId = rs.readLong(0);
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(conferenceId);
		rs.writeString(userId);
		rs.writeLong(messageId);
	}
	
}
