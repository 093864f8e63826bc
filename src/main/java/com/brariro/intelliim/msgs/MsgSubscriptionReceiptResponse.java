/*
 * Reads a subscription receipt reply as two strings, subscriptionId and then status, each falling
 * back to null.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgSubscriptionReceiptResponse extends Streamable {
	public String subscriptionId;
	public String status;
	
	@Override
	public void readFrom(DataReader reader) {
		subscriptionId = reader.readString(null);
		status = reader.readString(null);
	}
}
