/*
 * Reads the reply to the authorization request as four strings in order: the code, an id token, a
 * token type and an email, each defaulting to null.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgGoogleOauth2Resp extends Streamable
{
	public String authCode;
	public String idToken;
	public String tokenType;
	public String email;

	public MsgGoogleOauth2Resp() {		
	}

	@Override
	public void readFrom(DataReader reader) {
		authCode = reader.readString(null);
		idToken = reader.readString(null);
		tokenType = reader.readString(null);
		email = reader.readString(null);
	}
	
	
}
