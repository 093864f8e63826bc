package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only message with a fixed wire order: sessionId first, then the six strings in the order
 * written below.
 */
public class MsgLyncData extends Streamable {
	public long sessionId;
	public String userName;
	public String displayName;
	public String email;
	public String phone;
	public String department;
	public String title;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(sessionId);
		writer.writeString(userName);
		writer.writeString(displayName);
		writer.writeString(email);
		writer.writeString(phone);
		writer.writeString(department);
		writer.writeString(title);
	}
}
