package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Outgoing request; the server expects accountId first, then email.
 */
public class MsgInviteContactReq extends Streamable {
	public long accountId;
	public String email;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(email);
	}
}
