package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

/**
 * Read-only entry, nested in MsgContactList.
 */
public class MsgContactStatus extends Streamable
{
	public String contactId;
	public long sequence;
	public int status;
	public String note;
	public int activity;
	public String tzName;
	public int presenceTime;
	public int locationLat;
	public int locationLong;
	public String locationName;
	
	public MsgContactStatus() 
	{
		// Both coordinates default to Integer.MAX_VALUE, matching the defaults passed in readFrom.
		locationLat = Integer.MAX_VALUE;
		locationLong = Integer.MAX_VALUE;
	}

	@Override
	public void readFrom(DataReader reader) {
		contactId = reader.readString(null);
		sequence = reader.readLong(0);
		// status and activity are read as bytes even though the fields are ints.
		status = reader.readByte(0);
		note = reader.readString(null);
		activity = reader.readByte(0);
		tzName = reader.readString(null);
		presenceTime = reader.readInt(0);
		locationLat = reader.readInt(Integer.MAX_VALUE);
		locationLong = reader.readInt(Integer.MAX_VALUE);
		locationName = reader.readString(null);
	}
	
	/**
	 * Maps status codes to labels. Codes 1 to 8 and 13 have names. Anything else, including 0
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
