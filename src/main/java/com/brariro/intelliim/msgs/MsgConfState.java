package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only message. It holds an account id followed by two strings.
 */
public class MsgConfState extends Streamable
{
	public long accountId;
	public String roomId;
	public String stateName;

	public MsgConfState() {
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		roomId = reader.readString(null);
		stateName = reader.readString(null);
	}
}
