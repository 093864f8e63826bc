package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. It holds the conference id followed by the password string.
 */
public class MsgConfJoinReq extends Streamable
{
	public long conferenceId;
	public String password;
	
	public MsgConfJoinReq()
	{
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(conferenceId);
		rs.writeString(password);
	}
}
