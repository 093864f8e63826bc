/*
 * Carries a single device token byte array in both directions; readFrom and writeTo handle the
 * same one field, so they must stay symmetric.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgApnsTokenUpdate extends Streamable
{
	public byte[] deviceToken;

	public MsgApnsTokenUpdate() {
	}

	@Override
	public void readFrom(DataReader reader) {
		deviceToken = reader.readByteArray(null);
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeByteArray(deviceToken);
	}
}
