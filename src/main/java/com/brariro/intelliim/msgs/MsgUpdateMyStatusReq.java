package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Wire order is accountId, two ints, three strings, two ints; the receiver depends on this exact
 * sequence.
 */
public class MsgUpdateMyStatusReq extends Streamable {
	public long accountId;
	public int status;
	public int activity;
	public String note;
	public String location;
	public String device;
	public int priority;
	public int duration;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeInt(status);
		writer.writeInt(activity);
		writer.writeString(note);
		writer.writeString(location);
		writer.writeString(device);
		writer.writeInt(priority);
		writer.writeInt(duration);
	}
}
