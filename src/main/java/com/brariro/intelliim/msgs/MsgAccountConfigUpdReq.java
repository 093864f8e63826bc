/*
 * Sends an account's inactivity and away timeouts, its two sound settings and a sound mask.
 * writeTo emits a long, two ints, two strings and an int, in that order.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgAccountConfigUpdReq extends Streamable
{
	public long accountId;
	public int timeoutInactive;
	public int timeoutAway;
	public String soundCal;
	public String soundMsg;
	public int soundMask;
	
	public MsgAccountConfigUpdReq()
	{
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeInt(timeoutInactive);
		writer.writeInt(timeoutAway);
		writer.writeString(soundCal);
		writer.writeString(soundMsg);
		writer.writeInt(soundMask);
	}
}
