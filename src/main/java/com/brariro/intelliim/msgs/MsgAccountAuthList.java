package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.List;

/**
 * Write-only message. The embedded auth entries are each serialized as a nested entity.
 */
public class MsgAccountAuthList extends Streamable
{
	public String host;
	public String loginName;
	public String loginPassword;
	public String nonce;
	public byte[] signature;
	public String realm;
	public List<MsgAccountAuth> auths;
	public String token;
	public String tokenSecret;
	public int count;

	public MsgAccountAuthList() {		
	}

	@Override
	public void writeTo(DataWriter rstr) throws IOException {
		rstr.writeString(host);
		rstr.writeString(loginName);
		rstr.writeString(loginPassword);
		rstr.writeString(nonce);
		rstr.writeByteArray(signature);
		rstr.writeString(realm);
		// The entry count is written with writeByte, not writeShort as in other list messages.
		// auths must be non-null or size() throws.
		rstr.writeByte(auths.size());
		for (MsgAccountAuth auth : auths) {
			rstr.writeEntity(auth);
		}
		rstr.writeString(token);
		rstr.writeString(tokenSecret);
		rstr.writeInt(count);
		// A constant zero int always follows count, so the message ends with two int fields.
		rstr.writeInt(0);
	}
}
