package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. participants has no default, so writeTo throws if it was never assigned.
 */
public class MsgConfAddParticipantsReq extends Streamable {
	public long conferenceId;
	public String sessionKey;
	public String[] participants;
	
	public MsgConfAddParticipantsReq()
	{
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(conferenceId);
		rs.writeString(sessionKey);
		// A short count precedes the participant strings.
		rs.writeShort(participants.length);
		for (String part : participants) {
			rs.writeString(part);
		}
	}	
}
