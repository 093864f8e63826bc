/*
 * Carries one status schedule entry and uses the same field sequence to read and to write it:
 * name, startTime, endTime, timeZone, weekdays, status, message, enabled.
 * MsgStatusScheduleInfoUpdReq writes lists of these entries.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgStatusScheduleInfo extends Streamable {
	public String name;
	public int startTime;
	public int endTime;
	public String timeZone;
	public int weekdays;
	public int status;
	public String message;
	public boolean enabled;
	
	@Override
	public void readFrom(DataReader reader) {
		name = reader.readString(null);
		// Missing ints fall back to 0 and enabled falls back to false.
		startTime = reader.readInt(0);
		endTime = reader.readInt(0);
		timeZone = reader.readString(null);
		weekdays = reader.readInt(0);
		status = reader.readInt(0);
		message = reader.readString(null);
		enabled = reader.readBoolean(false);
	}
	
	/**
	 * Keep this sequence of types identical to readFrom; changing one without the other breaks the
	 * pairing.
	 */
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeString(name);
		writer.writeInt(startTime);
		writer.writeInt(endTime);
		writer.writeString(timeZone);
		writer.writeInt(weekdays);
		writer.writeInt(status);
		writer.writeString(message);
		writer.writeBoolean(enabled);
	}
}
