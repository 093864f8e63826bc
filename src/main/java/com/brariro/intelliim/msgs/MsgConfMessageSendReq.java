package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. It may end after the recipients or carry an extra file type and image pair.
 */
public class MsgConfMessageSendReq extends Streamable
{
	public String messageUri;
	public long accountId;
	public String roomId;
	public String message;
	public String[] recipients;
	public String fileType;
	public byte[] imageData;

	public MsgConfMessageSendReq() {		
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeString(messageUri);
		writer.writeLong(accountId);
		writer.writeString(roomId);
		writer.writeString(message);
		// A null recipients array is sent as a zero count.
		if (recipients == null) {
			writer.writeShort(0);
		} else {
			writer.writeShort(recipients.length);
			for (String r : recipients) {
				writer.writeString(r);
			}
		}
		// Nothing in the stream marks whether the file type and image pair is present. Both fields are
		// written together or neither is.
		if (fileType != null && imageData != null) {
			writer.writeString(fileType);
			writer.writeByteArray(imageData);
		}
	}
}
