/*
 * Writes one busy interval as a start date then an end date; MsgCalendarBusyInfoUpdReq sends a
 * list of these through writeEntity.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.Date;

public class MsgCalendarBusyInfo extends Streamable 
{
	public Date startTime;
	public Date endTime;

	public MsgCalendarBusyInfo() {
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeDate(startTime);
		writer.writeDate(endTime);
	}
}
