/*
 * Reads the outcome of sending a conference message: the message URI, account, room and text
 * echoed back, then the assigned sequence, a delivered flag and a date in seconds.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgConfMessageSendResp extends Streamable
{
	public String messageUri;
	public long accountId;
	public String roomId;
	public String message;
	public long sequence;
	public boolean delivered;
	public int date;

	public MsgConfMessageSendResp() {		
	}

	@Override
	public void readFrom(DataReader reader) {
		messageUri = reader.readString(null);
		accountId = reader.readLong(0);
		roomId = reader.readString(null);
		message = reader.readString(null);
		sequence = reader.readLong(0);
		delivered = reader.readBoolean(false);
		// date passes the current time in seconds as its read default. For example,
		// 1,700,000,000,000 ms becomes 1,700,000,000.
		date = reader.readInt((int) (System.currentTimeMillis()/1000));
	}
}
