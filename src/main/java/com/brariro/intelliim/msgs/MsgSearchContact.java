/*
 * Reads one contact search result from a DataReader as ten strings in a fixed order, each falling
 * back to null.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

public class MsgSearchContact extends Streamable {
	public String contactId;
	public String displayName;
	public String email;
	public String phone;
	public String department;
	public String title;
	public String office;
	public String company;
	public String city;
	public String country;
	
	@Override
	public void readFrom(DataReader reader) {
		contactId = reader.readString(null);
		displayName = reader.readString(null);
		email = reader.readString(null);
		phone = reader.readString(null);
		department = reader.readString(null);
		title = reader.readString(null);
		office = reader.readString(null);
		company = reader.readString(null);
		city = reader.readString(null);
		country = reader.readString(null);
		// A department of exactly one space is cleared to null so it reads as absent. Null stays
		// null, and any other value, including an empty string, is kept.
		if (department != null && department.equals(" "))
			department = null;
	}
}
