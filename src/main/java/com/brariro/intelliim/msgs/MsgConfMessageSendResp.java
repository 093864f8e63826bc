package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only response.
 */
public class MsgConfMessageSendResp extends Streamable
{
	public String messageId;
	public long sequence;
	public String token;
	public String hostName;
	public long sentTime;
	public boolean delivered;
	public int serverTime;

	public MsgConfMessageSendResp() {		
	}

	@Override
	public void readFrom(DataReader rs) {
		messageId = rs.readString(null);
		sequence = rs.readLong(0);
		token = rs.readString(null);
		hostName = rs.readString(null);
		sentTime = rs.readLong(0);
		delivered = rs.readBoolean(false);
		// serverTime passes the current time in seconds as its read default. For example,
		// 1,700,000,000,000 ms becomes 1,700,000,000.
		serverTime = rs.readInt((int) (System.currentTimeMillis()/1000));
	}
}
