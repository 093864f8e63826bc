package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgUpdateAccountReq extends Streamable {
	public String manufacturer;
	public String model;
	public String osVersion;
	public String acctType;
	public long accountId;
	public String userid;
	public String password;
	public String typeData;
	public byte[] avatarData;
	public long updSequenceStatus;
	public long updSequenceContacts;
	public long updSequenceMessages;
	public long updSequenceConfig;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		// A leading null string goes before manufacturer; removing it shifts every field the
		// receiver reads.
		writer.writeString(null);
		writer.writeString(manufacturer);
		writer.writeString(model);
		writer.writeString(osVersion);
		// accountId goes before acctType on the wire, not in declaration order.
		writer.writeLong(accountId);
		writer.writeString(acctType);
		writer.writeString(userid);
		writer.writeString(password);
		writer.writeString(typeData);
		writer.writeByteArray(avatarData);
		writer.writeLong(updSequenceStatus);
		writer.writeLong(updSequenceContacts);
		writer.writeLong(updSequenceMessages);
		writer.writeLong(updSequenceConfig);
	}
}
