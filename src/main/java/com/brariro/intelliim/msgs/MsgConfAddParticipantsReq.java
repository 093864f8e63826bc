/*
 * Writes participants to add to a conference room: account id, room id, a short count and one
 * string per participant.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgConfAddParticipantsReq extends Streamable {
	public long accountId;
	public String roomId;
	public String[] participants;
	
	public MsgConfAddParticipantsReq()
	{
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(roomId);
		// participants must be set before writeTo, since its length is taken here.
		writer.writeShort(participants.length);
		for (String part : participants) {
			writer.writeString(part);
		}
	}	
}
