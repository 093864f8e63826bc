package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only response. It holds the account id, then three strings in fixed order.
 */
public class MsgConfNotActiveResp extends Streamable
{
	public long accountId;
	public String roomId;
	public String message;
	public String messageUri;

	public MsgConfNotActiveResp() {		
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		roomId = reader.readString(null);
		message = reader.readString(null);
		messageUri = reader.readString(null);
	}
	
}
