package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only response. It holds the conference id, then three strings in fixed order.
 */
public class MsgConfNotActiveResp extends Streamable
{
	public long conferenceId;
	public String reason;
	public String token;
	public String hostName;

	public MsgConfNotActiveResp() {		
	}

	@Override
	public void readFrom(DataReader rs) {
		conferenceId = rs.readLong(0);
		reason = rs.readString(null);
		token = rs.readString(null);
		hostName = rs.readString(null);
	}
	
}
