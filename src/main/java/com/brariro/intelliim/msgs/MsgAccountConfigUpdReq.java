package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. The six fields are written in declaration order with no tags, so reordering
 * breaks the layout.
 */
public class MsgAccountConfigUpdReq extends Streamable
{
	public long accountId;
	public int mode;
	public int level;
	public String configKey;
	public String configValue;
	public int version;
	
	public MsgAccountConfigUpdReq()
	{
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeLong(accountId);
		rs.writeInt(mode);
		rs.writeInt(level);
		rs.writeString(configKey);
		rs.writeString(configValue);
		rs.writeInt(version);
	}
}
