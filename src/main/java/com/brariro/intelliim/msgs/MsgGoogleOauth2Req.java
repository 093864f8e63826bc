/*
 * Writes an authorization code exchange: the code, an int type, a refresh token and a redirect
 * URI, in that order.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

public class MsgGoogleOauth2Req extends Streamable
{
	public String authCode;
	public int authType;
	public String refreshToken;
	public String redirectUri;

	public MsgGoogleOauth2Req(String authCode, String redirectUri) {
		this.authCode = authCode;
		// The only constructor fixes authType at 0 and refreshToken at null, so callers set those
		// fields afterwards to send anything else.
		this.authType = 0;
		this.refreshToken = null;
		this.redirectUri = redirectUri;
	}
	
	@Override
	public void writeTo(DataWriter writer) throws IOException {
		writer.writeString(authCode);
		writer.writeInt(authType);
		writer.writeString(refreshToken);
		writer.writeString(redirectUri);
	}
}
