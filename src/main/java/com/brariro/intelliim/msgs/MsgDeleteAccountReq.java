/*
 * Writes a request to delete an account as its id long and a boolean for whether its data is
 * deleted too.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgDeleteAccountReq extends Streamable
{
	public long accountId;
	public boolean deleteData;
	
	public MsgDeleteAccountReq()
	{
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeBoolean(deleteData);
	}
}
