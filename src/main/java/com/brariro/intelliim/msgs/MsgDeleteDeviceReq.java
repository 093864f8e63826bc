package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.Date;

/**
 * Write-only request. The date sits between the id and deviceId on the wire.
 */
public class MsgDeleteDeviceReq extends Streamable
{
	public long accountId;
	public Date lastActive;
	public String deviceId;

	public MsgDeleteDeviceReq() {
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(accountId);
		rs.writeDate(lastActive);
		rs.writeString(deviceId);
	}
}
