package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only response. It holds the token first, then the account id and two strings.
 */
public class MsgAddAccountResp extends Streamable
{
	public String sessionToken;
	public long accountId;
	public String nickname;
	public String avatarUrl;

	public MsgAddAccountResp() {
	}

	@Override
	public void readFrom(DataReader rs) {
		// String fields pass null as the read default.
		sessionToken = rs.readString(null);
		accountId = rs.readLong(0);
		nickname = rs.readString(null);
		avatarUrl = rs.readString(null);
	}
}
