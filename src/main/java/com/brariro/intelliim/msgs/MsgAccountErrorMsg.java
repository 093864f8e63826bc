package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Error payload. It can be filled from the stream or built directly with a code and message.
 */
public class MsgAccountErrorMsg extends Streamable
{
	public long errorCode;
	public String errorMessage;

	public MsgAccountErrorMsg() {		
	}
	
	public MsgAccountErrorMsg(long code, String msg)
	{
		errorCode = code;
		errorMessage = msg;
	}

	@Override
	public void readFrom(DataReader rs) {
		errorCode = rs.readLong(0);
		errorMessage = rs.readString(null);
	}
	
}
