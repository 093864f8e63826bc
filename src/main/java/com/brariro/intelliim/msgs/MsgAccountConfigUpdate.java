/*
 * Decodes an account's configuration snapshot: a revision, a counted device list, a counted
 * schedule list, a subscription status, then timeouts and sound settings. Each nested object is
 * read with readObjectInto into a fresh instance, and every field must be consumed in order to
 * keep the stream aligned.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.ArrayList;
import java.util.List;

public class MsgAccountConfigUpdate extends Streamable
{
	public long accountId;
	public long revision;
	public List<MsgAccountDeviceInfo> devices;
	public List<MsgStatusScheduleInfo> schedules;
	public MsgSubscriptionStatus subscription;
	public int timeoutInactive;
	public int timeoutAway;
	public String soundCal;
	public String soundMsg;
	public int soundMask;
	public String typeData;
	
	public MsgAccountConfigUpdate()
	{
	}

	@Override
	public void readFrom(DataReader reader) {
		accountId = reader.readLong(0);
		revision = reader.readLong(0);
		int i, count = reader.readShort(0);
		devices = new ArrayList<MsgAccountDeviceInfo>(count+1);
		for (i = 0; i < count; i++) {
			MsgAccountDeviceInfo dev = new MsgAccountDeviceInfo();
			// A device is kept only when readObjectInto returns the same instance, while the loop
			// still runs count times, so the list can end shorter than count.
			if (reader.readObjectInto(dev) == dev) {
				devices.add(dev);
			}
		}
		
		count = reader.readShort(0);
		schedules = new ArrayList<MsgStatusScheduleInfo>(count+1);
		for (i = 0; i < count; i++) {
			MsgStatusScheduleInfo sched = new MsgStatusScheduleInfo();
			if (reader.readObjectInto(sched) == sched) {
				schedules.add(sched);
			}
		}
		
		// subscription gets a new object before the read, so it is never null after readFrom,
		// whatever readObjectInto returns.
		subscription = new MsgSubscriptionStatus();
		reader.readObjectInto(subscription);
		
		timeoutInactive = reader.readInt(0);
		timeoutAway = reader.readInt(0);
		soundCal = reader.readString(null);
		soundMsg = reader.readString(null);
		// soundMask passes 20 as its read default, unlike the zero defaults used elsewhere.
		soundMask = reader.readInt(20);
		typeData = reader.readString(null);
	}
}
