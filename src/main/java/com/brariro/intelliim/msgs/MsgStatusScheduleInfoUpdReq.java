/*
 * Writes accountId, then the entry count as a short, then each MsgStatusScheduleInfo through
 * writeEntity.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;
import java.util.List;

public class MsgStatusScheduleInfoUpdReq extends Streamable {
	public long accountId;
	public List<MsgStatusScheduleInfo> entries;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		// entries must be non-null. The count goes first so the receiver knows how many entries
		// follow.
		writer.writeShort(entries.size());
		for (MsgStatusScheduleInfo info : entries)
			writer.writeEntity(info);
	}
}
