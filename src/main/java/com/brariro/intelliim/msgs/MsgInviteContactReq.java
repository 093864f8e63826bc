package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Outgoing request; the server expects userId first, then message.
 */
public class MsgInviteContactReq extends Streamable {
	public long userId;
	public String message;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(userId);
		writer.writeString(message);
	}
}
