/*
 * Reads one int, serverVersion, from a DataReader, with 0 as the fallback.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgServerFlags extends Streamable {
	public int serverVersion;
	
	@Override
	public void readFrom(DataReader reader) {
		serverVersion = reader.readInt(0);
	}
}
