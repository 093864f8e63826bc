package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgUpdateAccountResp extends Streamable {
	public long code;
	public String message;
	public String detail;
	
	@Override
	public void readFrom(DataReader reader) {
		// code is read as a long, followed by the message and detail strings.
		code = reader.readLong(0L);
		message = reader.readString(null);
		detail = reader.readString(null);
	}
}
