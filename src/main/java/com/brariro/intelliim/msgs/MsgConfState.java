package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only message. It holds a conference id followed by two strings.
 */
public class MsgConfState extends Streamable
{
	public long conferenceId;
	public String userId;
	public String stateName;

	public MsgConfState() {
	}

	@Override
	public void readFrom(DataReader rs) {
		conferenceId = rs.readLong(0);
		userId = rs.readString(null);
		stateName = rs.readString(null);
	}
}
