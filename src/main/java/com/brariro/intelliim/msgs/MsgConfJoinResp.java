package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only response. It holds the conference id, then three strings in fixed order.
 */
public class MsgConfJoinResp extends Streamable
{
	public long conferenceId;
	public String conferenceUrl;
	public String joinToken;
	public String hostName;

	public MsgConfJoinResp() {		
	}

	@Override
	public void readFrom(DataReader rs) {
		conferenceId = rs.readLong(0);
		conferenceUrl = rs.readString(null);
		joinToken = rs.readString(null);
		hostName = rs.readString(null);
	}
}
