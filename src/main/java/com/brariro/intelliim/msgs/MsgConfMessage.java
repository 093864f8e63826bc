/*
 * Reads one conference message: a sequence, a timestamp in seconds, the sender, the content and a
 * system-message flag; MsgConfMessageList reads these in a loop.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgConfMessage extends Streamable
{
	public long sequence;
	public int timestamp;
	public String senderId;
	public String content;
	public boolean isSystemMsg;

	public MsgConfMessage() {
	}

	@Override
	public void readFrom(DataReader reader) {
		sequence = reader.readLong(0);
		// The read default is the current time in whole seconds.
		timestamp = reader.readInt((int) (System.currentTimeMillis()/1000));
		senderId = reader.readString(null);
		content = reader.readString(null);
		isSystemMsg = reader.readBoolean(false);
	}
}
