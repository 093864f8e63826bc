package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only response. Fields are read strictly in sequence, so reordering any read shifts every
 * later field.
 */
public class MsgLyncServerResp extends Streamable {
	public String host;
	public String port;
	public String realm;
	public String domain;
	public boolean tlsEnabled;
	public String ticket;
	public String sipUri;
	public String registrarUri;
	public String version;
	
	@Override
	public void readFrom(DataReader reader) {
		host = reader.readString(null);
		// port arrives as a string, not a number.
		port = reader.readString(null);
		realm = reader.readString(null);
		domain = reader.readString(null);
		// The boolean sits between domain and ticket; false is the reader's fallback.
		tlsEnabled = reader.readBoolean(false);
		ticket = reader.readString(null);
		sipUri = reader.readString(null);
		registrarUri = reader.readString(null);
		version = reader.readString(null);
	}
}
