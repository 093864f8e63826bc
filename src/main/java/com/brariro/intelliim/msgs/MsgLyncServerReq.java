package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request asking for the Lync server of a user. typeData is "server[:port];lanUser" or null.
 */
public class MsgLyncServerReq extends Streamable {
	public long acctId;
	public String userId;
	public String typeData;
	
	public MsgLyncServerReq(long acctId, String userId, String typeData) {
		this.acctId = acctId;
		this.userId = userId;
		this.typeData = typeData;
	}
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(acctId);
		writer.writeString(userId);
		writer.writeString(typeData);
	}
}
