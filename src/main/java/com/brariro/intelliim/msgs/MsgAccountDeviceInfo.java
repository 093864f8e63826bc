/*
 * Reads one device entry as three strings followed by a date; MsgAccountConfigUpdate fills its
 * devices list with these through readObjectInto.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.Date;

public class MsgAccountDeviceInfo extends Streamable
{
	public String deviceId;
	public String deviceName;
	public String platform;
	public Date lastActive;
	
	public MsgAccountDeviceInfo()
	{
	}

	@Override
	public void readFrom(DataReader reader) {
		deviceId = reader.readString(null);
		deviceName = reader.readString(null);
		platform = reader.readString(null);
		lastActive = reader.readDate();
	}
}
