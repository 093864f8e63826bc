package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. It holds the account id followed by the conference URI.
 */
public class MsgConfJoinReq extends Streamable
{
	public long accountId;
	public String conferenceUri;
	
	public MsgConfJoinReq()
	{
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(conferenceUri);
	}
}
