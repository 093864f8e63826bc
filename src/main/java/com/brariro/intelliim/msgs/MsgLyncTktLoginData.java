package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Outgoing ticket login with a fixed wire order.
 */
public class MsgLyncTktLoginData extends Streamable {
	public long userId;
	public String loginName;
	public String tenant;
	public String tokenType;
	public String nonce;
	public String sipAddress;
	public byte[] ticketData;
	public String realm;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(userId);
		writer.writeString(loginName);
		writer.writeString(tenant);
		writer.writeString(tokenType);
		writer.writeString(nonce);
		writer.writeString(sipAddress);
		// ticketData goes as a byte array between sipAddress and realm, so realm stays last.
		writer.writeByteArray(ticketData);
		writer.writeString(realm);
	}
}
