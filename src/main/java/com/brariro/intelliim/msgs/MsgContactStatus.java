package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only entry, nested in MsgContactList.
 */
public class MsgContactStatus extends Streamable
{
	public String userId;
	public long sessionId;
	public int presence;
	public String platform;
	public int deviceId;
	public String clientType;
	public int clientVersion;
	public int maxPriority;
	public int minPriority;
	public String statusMessage;
	
	public MsgContactStatus() 
	{
		// Both priorities default to Integer.MAX_VALUE, matching the defaults passed in readFrom.
		maxPriority = Integer.MAX_VALUE;
		minPriority = Integer.MAX_VALUE;
	}

	@Override
	public void readFrom(DataReader rs) {
		userId = rs.readString(null);
		sessionId = rs.readLong(0);
		// presence and deviceId are read as bytes even though the fields are ints.
		presence = rs.readByte(0);
		platform = rs.readString(null);
		deviceId = rs.readByte(0);
		clientType = rs.readString(null);
		clientVersion = rs.readInt(0);
		maxPriority = rs.readInt(Integer.MAX_VALUE);
		minPriority = rs.readInt(Integer.MAX_VALUE);
		statusMessage = rs.readString(null);
	}
	
	/**
	 * Maps presence codes to labels. Codes 1 to 8 and 13 have names. Anything else, including 0
	 * and 9 to 12, returns "Unknown".
	 */
	public static String statusName(int status)
	{
		String name;
		switch(status) {
		case 1: name ="Offline"; break;
		case 2: name ="Available"; break;
		case 3: name = "Available-Idle"; break;
		case 4: name = "Busy"; break;
		case 5: name = "Busy-Idle"; break;
		case 6: name = "Away"; break;
		case 7: name = "Do-Not-Disturb"; break;
		case 8: name = "Be-Right-Back"; break;
		case 13: name = "Invisible"; break;
		default:
			name = "Unknown";
		}
		return name;
	}
}
