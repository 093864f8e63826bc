package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. It may end after the recipients or carry an extra signature pair.
 */
public class MsgConfMessageSendReq extends Streamable
{
	public String sender;
	public long sequence;
	public String body;
	public String subject;
	public String[] recipients;
	public String signKeyId;
	public byte[] signature;

	public MsgConfMessageSendReq() {		
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		rs.writeString(sender);
		rs.writeLong(sequence);
		rs.writeString(body);
		rs.writeString(subject);
		// A null recipients array is sent as a zero count.
		if (recipients == null) {
			rs.writeShort(0);
		} else {
			rs.writeShort(recipients.length);
			for (String r : recipients) {
				rs.writeString(r);
			}
		}
		// Nothing in the stream marks whether the signature pair is present. Both fields are
		// written together or neither is.
		if (signKeyId != null && signature != null) {
			rs.writeString(signKeyId);
			rs.writeByteArray(signature);
		}
	}
}
