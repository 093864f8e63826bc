/*
 * Builds the device-level message that carries device details, a push token, a realm and a list of
 * MsgAccountAuth entries, each written through writeEntity. writeTo writes fields in a fixed
 * order, so reordering lines changes the wire layout.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.List;

public class MsgAccountAuthList extends Streamable
{
	public String deviceUuid;
	public String model;
	public String osVersion;
	public String manufacturer;
	public byte[] pushToken;
	public String realm;
	public List<MsgAccountAuth> auths;
	public String appName;
	public String appVersion;
	public int invertedVersion;

	public MsgAccountAuthList() {		
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeString(deviceUuid);
		writer.writeString(model);
		writer.writeString(osVersion);
		writer.writeString(manufacturer);
		writer.writeByteArray(pushToken);
		writer.writeString(realm);
		// The entry count goes out as a single byte before the entries, and auths must be non-null
		// by this point.
		writer.writeByte(auths.size());
		for (MsgAccountAuth auth : auths) {
			writer.writeEntity(auth);
		}
		writer.writeString(appName);
		writer.writeString(appVersion);
		writer.writeInt(invertedVersion);
		// A constant zero int always follows invertedVersion, so the message ends with two int fields.
		writer.writeInt(0);
	}
}
