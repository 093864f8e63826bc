/*
 * Carries an account id and error text; readFrom fills both from the stream, while the
 * two-argument constructor builds the same message locally without reading.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgAccountErrorMsg extends Streamable
{
	public long accountId;
	public String errorMessage;

	public MsgAccountErrorMsg() {		
	}
	
	public MsgAccountErrorMsg(long acctId, String msg)
	{
		accountId = acctId;
		errorMessage = msg;
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		errorMessage = reader.readString(null);
	}
	
}
