package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only message with a fixed wire order: accountId first, then the six strings in the order
 * written below.
 */
public class MsgLyncData extends Streamable {
	public long accountId;
	public String acctKey;
	public String userid;
	public String typeData;
	public String password;
	public String deviceUuid;
	public String title;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(acctKey);
		writer.writeString(userid);
		writer.writeString(typeData);
		writer.writeString(password);
		writer.writeString(deviceUuid);
		writer.writeString(title);
	}
}
