package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only response. It holds the account id, then three strings in fixed order.
 */
public class MsgConfJoinResp extends Streamable
{
	public long accountId;
	public String conferenceUri;
	public String roomId;
	public String errorMessage;

	public MsgConfJoinResp() {		
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		conferenceUri = reader.readString(null);
		roomId = reader.readString(null);
		errorMessage = reader.readString(null);
	}
}
