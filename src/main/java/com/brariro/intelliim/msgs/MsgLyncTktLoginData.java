/*
 * Serializes a ticket-based login request to a DataWriter: accountId as a long, five strings, the
 * ticket bytes, then deviceUuid. The class overrides only writeTo and defines no readFrom of its
 * own.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgLyncTktLoginData extends Streamable {
	public long accountId;
	public String loginName;
	public String domain;
	public String tokenType;
	public String acctKey;
	public String sipAddress;
	public byte[] ticketData;
	public String deviceUuid;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(loginName);
		writer.writeString(domain);
		writer.writeString(tokenType);
		writer.writeString(acctKey);
		writer.writeString(sipAddress);
		// ticketData goes as a byte array between sipAddress and deviceUuid, so deviceUuid stays last.
		writer.writeByteArray(ticketData);
		writer.writeString(deviceUuid);
	}
}
