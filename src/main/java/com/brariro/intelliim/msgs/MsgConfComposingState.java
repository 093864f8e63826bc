/*
 * Carries whether a sender is composing in a room, using the same layout both ways: a long, two
 * strings and a boolean. readFrom and writeTo must keep matching field order, or a message written
 * here will not read back.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgConfComposingState extends Streamable
{
	public long accountId;
	public String roomId;
	public String senderId;
	public boolean composing;

	public MsgConfComposingState() {
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		roomId = reader.readString(null);
		senderId = reader.readString(null);
		composing = reader.readBoolean(false);
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(roomId);
		writer.writeString(senderId);
		writer.writeBoolean(composing);
	}
}
