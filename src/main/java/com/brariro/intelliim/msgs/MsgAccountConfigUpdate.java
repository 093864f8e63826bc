package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only message. It holds two counted sublists, one nested subscription, then plain fields.
 */
public class MsgAccountConfigUpdate extends Streamable
{
	public long accountId;
	public long revision;
	public List<MsgAccountDeviceInfo> devices;
	public List<MsgStatusScheduleInfo> schedules;
	public MsgSubscriptionStatus subscription;
	public int flags;
	public int accessLevel;
	public String displayName;
	public String description;
	public int maxDevices;
	public String extraInfo;
	
	public MsgAccountConfigUpdate()
	{
	}

	@Override
	public void readFrom(DataReader rs) {
		accountId = rs.readLong(0);
		revision = rs.readLong(0);
		// Capacity is count+1, so a zero count still allocates room for one entry.
		int i, count = rs.readShort(0);
		devices = new ArrayList<MsgAccountDeviceInfo>(count+1);
		for (i = 0; i < count; i++) {
			MsgAccountDeviceInfo dev = new MsgAccountDeviceInfo();
			// An entry is kept only when readObjectInto hands back the same instance. Otherwise it
			// is dropped, but the loop still runs count times.
			if (rs.readObjectInto(dev) == dev) {
				devices.add(dev);
			}
		}
		
		count = rs.readShort(0);
		schedules = new ArrayList<MsgStatusScheduleInfo>(count+1);
		for (i = 0; i < count; i++) {
			MsgStatusScheduleInfo sched = new MsgStatusScheduleInfo();
			if (rs.readObjectInto(sched) == sched) {
				schedules.add(sched);
			}
		}
		
		// subscription is always assigned a new object, whatever readObjectInto returns.
		subscription = new MsgSubscriptionStatus();
		rs.readObjectInto(subscription);
		
		flags = rs.readInt(0);
		accessLevel = rs.readInt(0);
		displayName = rs.readString(null);
		description = rs.readString(null);
		// maxDevices passes 20 as its read default, unlike the zero defaults used elsewhere.
		maxDevices = rs.readInt(20);
		extraInfo = rs.readString(null);
	}
}
