/*
 * Holds one status schedule entry as a serializable value; Account keeps a list of these in its
 * statusList blob and reads it back through DatabaseHelper.deserialize.
 */
package com.brariro.intelliim.db;

import com.brariro.intelliim.msgs.MsgStatusScheduleInfo;

import java.io.Serializable;

public class StatusSchedule implements Serializable {
	
	public String name;
	public int dayOfWeek;         // MsgStatusScheduleInfo.startTime
	public int startTime;         // MsgStatusScheduleInfo.endTime
	public String description;    // MsgStatusScheduleInfo.timeZone
	public int endTime;           // MsgStatusScheduleInfo.weekdays
	public int statusValue;       // MsgStatusScheduleInfo.status
	public String message;        // MsgStatusScheduleInfo.message
	public boolean enabled;       // MsgStatusScheduleInfo.enabled
	
	/**
	 * Sets the same values Java defaults would give the fields.
	 */
	public StatusSchedule() {
		this.name = null;
		this.dayOfWeek = 0;
		this.startTime = 0;
		this.description = null;
		this.endTime = 0;
		this.statusValue = 0;
		this.message = null;
		this.enabled = false;
	}
	
	/**
	 * Copies each message field into the field its comment names; a null scheduleInfo throws
	 * NullPointerException.
	 */
	public StatusSchedule(MsgStatusScheduleInfo scheduleInfo) {
		this.name = scheduleInfo.name;
		this.dayOfWeek = scheduleInfo.startTime;
		this.startTime = scheduleInfo.endTime;
		this.description = scheduleInfo.timeZone;
		this.endTime = scheduleInfo.weekdays;
		this.statusValue = scheduleInfo.status;
		this.message = scheduleInfo.message;
		this.enabled = scheduleInfo.enabled;
	}

}
