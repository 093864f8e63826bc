package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgUpdateAccountReq extends Streamable {
	public String accountName;
	public String displayName;
	public String email;
	public String phone;
	public long flags;
	public String department;
	public String title;
	public String avatarUrl;
	public byte[] avatarData;
	public long quota;
	public long usedSpace;
	public long lastLoginTime;
	public long passwordChangedTime;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		// A leading null string goes before accountName; removing it shifts every field the
		// receiver reads.
		writer.writeString(null);
		writer.writeString(accountName);
		writer.writeString(displayName);
		writer.writeString(email);
		// flags goes before phone on the wire, not in declaration order.
		writer.writeLong(flags);
		writer.writeString(phone);
		writer.writeString(department);
		writer.writeString(title);
		writer.writeString(avatarUrl);
		writer.writeByteArray(avatarData);
		writer.writeLong(quota);
		writer.writeLong(usedSpace);
		writer.writeLong(lastLoginTime);
		writer.writeLong(passwordChangedTime);
	}
}
