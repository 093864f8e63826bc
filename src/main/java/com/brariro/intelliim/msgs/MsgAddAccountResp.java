/*
 * Reads the reply to an add-account request: a key string, the account id, a cookie and an error
 * message, with null or 0 as read defaults.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgAddAccountResp extends Streamable
{
	public String acctKey;
	public long accountId;
	public String cookie;
	public String errorMessage;

	public MsgAddAccountResp() {
	}

	@Override
	public void readFrom(DataReader reader) {
		acctKey = reader.readString(null);
		accountId = reader.readLong(0);
		cookie = reader.readString(null);
		errorMessage = reader.readString(null);
	}
}
