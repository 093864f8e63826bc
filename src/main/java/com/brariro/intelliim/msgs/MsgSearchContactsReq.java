package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Search request sent as requestId, then keyword.
 */
public class MsgSearchContactsReq extends Streamable {
	public long requestId;
	public String keyword;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(requestId);
		writer.writeString(keyword);
	}
}
