package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Symmetric message. readFrom and writeTo use the same field order, so any change must be made in
 * both.
 */
public class MsgConfComposingState extends Streamable
{
	public long conferenceId;
	public String userId;
	public String displayName;
	public boolean composing;

	public MsgConfComposingState() {
	}

	@Override
	public void readFrom(DataReader rs) {
		conferenceId = rs.readLong(0);
		userId = rs.readString(null);
		displayName = rs.readString(null);
		// composing passes false as its read default.
		composing = rs.readBoolean(false);
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(conferenceId);
		rs.writeString(userId);
		rs.writeString(displayName);
		rs.writeBoolean(composing);
	}
}
