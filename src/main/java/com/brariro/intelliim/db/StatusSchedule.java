package com.brariro.intelliim.db;

import com.brariro.intelliim.msgs.MsgStatusScheduleInfo;

import java.io.Serializable;

/**
 * Schedule entry built from a MsgStatusScheduleInfo. Fields are filled by position as the comments
 * beside them show, not by matching names. Instances are stored serialized inside
 * Account.statusList.
 */
public class StatusSchedule implements Serializable {
	
	public String name;
	public int dayOfWeek;         // MsgStatusScheduleInfo.startHour
	public int startTime;         // MsgStatusScheduleInfo.startMinute
	public String description;    // MsgStatusScheduleInfo.location
	public int endTime;           // MsgStatusScheduleInfo.endHour
	public int statusValue;       // MsgStatusScheduleInfo.endMinute
	public String message;        // MsgStatusScheduleInfo.remark
	public boolean enabled;       // MsgStatusScheduleInfo.allDay
	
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
	
	public StatusSchedule(MsgStatusScheduleInfo scheduleInfo) {
		this.name = scheduleInfo.title;
		this.dayOfWeek = scheduleInfo.startHour;
		this.startTime = scheduleInfo.startMinute;
		this.description = scheduleInfo.location;
		this.endTime = scheduleInfo.endHour;
		this.statusValue = scheduleInfo.endMinute;
		this.message = scheduleInfo.remark;
		this.enabled = scheduleInfo.allDay;
	}

}
