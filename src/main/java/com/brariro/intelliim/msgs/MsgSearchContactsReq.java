/*
 * writeTo sends whatever the two public fields hold when it is called. A null keyword is handed to
 * writeString unchanged.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Search request sent as accountId, then keyword.
 */
public class MsgSearchContactsReq extends Streamable {
	public long accountId;
	public String keyword;
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(keyword);
	}
}
