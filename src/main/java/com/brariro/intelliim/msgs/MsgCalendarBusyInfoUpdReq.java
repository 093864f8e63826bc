/*
 * Sends an account's busy intervals: the account id, a short count, then each MsgCalendarBusyInfo
 * through writeEntity. The constructor creates an empty list, so writeTo with no intervals writes
 * a count of 0.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MsgCalendarBusyInfoUpdReq extends Streamable
{
	public long accountId;
	public List<MsgCalendarBusyInfo> busyInfos;

	public MsgCalendarBusyInfoUpdReq() 
	{
		busyInfos = new ArrayList<MsgCalendarBusyInfo>();
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeShort(busyInfos.size());
		for (MsgCalendarBusyInfo info : busyInfos) {
			writer.writeEntity(info);
		}
	}
}
