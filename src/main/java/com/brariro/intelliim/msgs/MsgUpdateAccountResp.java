package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgUpdateAccountResp extends Streamable {
	public long accountId;
	public String cookie;
	public String errorMessage;
	
	@Override
	public void readFrom(DataReader reader) {
		// accountId is read as a long, followed by the cookie and errorMessage strings.
		accountId = reader.readLong(0L);
		cookie = reader.readString(null);
		errorMessage = reader.readString(null);
	}
}
