/*
 * Serializable record of one device on an account; the second constructor copies the four fields
 * from a MsgAccountDeviceInfo.
 */
package com.brariro.intelliim.db;

import com.brariro.intelliim.msgs.MsgAccountDeviceInfo;

import java.io.Serializable;
import java.util.Date;

public class AccountDevice implements Serializable {
	public String deviceId;
	public String deviceName;
	public String platform;
	public Date lastActive;
	
	public AccountDevice() {
		
	}
	
	public AccountDevice(MsgAccountDeviceInfo msg) {
		deviceId = msg.deviceId;
		deviceName = msg.deviceName;
		platform = msg.platform;
		lastActive = msg.lastActive;
	}
}
