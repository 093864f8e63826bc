package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Used in both directions, so readFrom and writeTo must keep the same field order, or a write
 * followed by a read mixes up fields.
 */
public class MsgStatusScheduleInfo extends Streamable {
	public String title;
	public int startHour;
	public int startMinute;
	public String location;
	public int endHour;
	public int endMinute;
	public String remark;
	public boolean allDay;
	
	@Override
	public void readFrom(DataReader reader) {
		title = reader.readString(null);
		// Hours and minutes are separate ints, not one combined time value.
		startHour = reader.readInt(0);
		startMinute = reader.readInt(0);
		location = reader.readString(null);
		endHour = reader.readInt(0);
		endMinute = reader.readInt(0);
		remark = reader.readString(null);
		allDay = reader.readBoolean(false);
	}
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeString(title);
		writer.writeInt(startHour);
		writer.writeInt(startMinute);
		writer.writeString(location);
		writer.writeInt(endHour);
		writer.writeInt(endMinute);
		writer.writeString(remark);
		writer.writeBoolean(allDay);
	}
}
