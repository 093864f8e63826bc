/*
 * Writes a purchase receipt for an account: the account id long, then order id, package name,
 * product id, purchase token and receipt data as strings, in that fixed order.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgGoogleReceipt extends Streamable
{
	public long accountId;
	public String orderId;
	public String packageName;
	public String productId;
	public String purchaseToken;
	public String receiptData;

	public MsgGoogleReceipt() {		
	}

	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeLong(accountId);
		writer.writeString(orderId);
		writer.writeString(packageName);
		writer.writeString(productId);
		writer.writeString(purchaseToken);
		writer.writeString(receiptData);
	}
}
