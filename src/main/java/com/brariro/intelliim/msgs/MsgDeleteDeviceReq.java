/*
 * Writes a request to remove a device from an account: the account id, the device's last active
 * date, then the device id string.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.Date;

public class MsgDeleteDeviceReq extends Streamable
{
	public long accountId;
	public Date lastActive;
	public String deviceId;

	public MsgDeleteDeviceReq() {
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeDate(lastActive);
		writer.writeString(deviceId);
	}
}
