/*
 * Decodes a server reply from a DataReader in a fixed order: four strings, the supportsNtlm
 * boolean, then four more strings. Strings fall back to null.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgLyncServerResp extends Streamable {
	public String userid;
	public String port;
	public String deviceUuid;
	public String server;
	public boolean supportsNtlm;
	public String certProvSvcWebTkt;
	public String webTktSvcFed;
	public String stsAuthURL;
	public String webTktSvcWin;
	
	@Override
	public void readFrom(DataReader reader) {
		// Each read consumes the next value in the stream, so swapping two lines assigns data to
		// the wrong fields.
		userid = reader.readString(null);
		port = reader.readString(null);
		deviceUuid = reader.readString(null);
		server = reader.readString(null);
		// The boolean sits between server and certProvSvcWebTkt; false is the reader's fallback.
		supportsNtlm = reader.readBoolean(false);
		certProvSvcWebTkt = reader.readString(null);
		webTktSvcFed = reader.readString(null);
		stsAuthURL = reader.readString(null);
		webTktSvcWin = reader.readString(null);
	}
}
