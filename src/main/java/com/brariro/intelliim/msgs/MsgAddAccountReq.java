package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. The wire order differs from the field declaration order.
 */
public class MsgAddAccountReq extends Streamable
{
	public String manufacturer;
	public String model;
	public String appVersion;
	public String deviceUuid;
	public String acctType;
	public String userid;
	public String password;
	public String typeData;
	public String acctKey;

	public MsgAddAccountReq() {
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		// userid goes first even though it is declared sixth. Keep this order, not the
		// declaration order.
		writer.writeString(userid);
		writer.writeString(manufacturer);
		writer.writeString(model);
		writer.writeString(appVersion);
		writer.writeString(deviceUuid);
		writer.writeString(acctType);
		writer.writeString(password);
		writer.writeString(typeData);
		writer.writeString(acctKey);
		// trailing block of 10 zero bytes
		writer.writeByteArray(new byte[10]);
	}	
}
