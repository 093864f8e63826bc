package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only message. The eight fields go out in a fixed order that the receiver's layout must
 * match.
 */
public class MsgAccountAuth extends Streamable
{
	public long accountId;
	public String username;
	public String password;
	public String deviceId;
	public long startTime;
	public long endTime;
	public long flags;
	public long expireTime;
	
	public MsgAccountAuth() 
	{
	}

	@Override
	public void writeTo(DataWriter rstr) throws IOException {
		// Do not reorder these writes. The stream carries no field tags, so position alone
		// identifies each value.
		rstr.writeLong(accountId);
		rstr.writeString(username);
		rstr.writeString(password);
		rstr.writeString(deviceId);
		rstr.writeLong(startTime);
		rstr.writeLong(endTime);
		rstr.writeLong(flags);
		rstr.writeLong(expireTime);
	}
}
