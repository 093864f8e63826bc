package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only entry, nested in MsgContactList. type is read as a byte.
 */
public class MsgContactInfo extends Streamable
{	
	public String name;
	public int type;
	public long contactId;
	public String firstName;
	public String lastName;
	public String email;
	public String phone;
	public String mobile;
	public String fax;
	public String company;
	public String title;
	public String address;
	public String website;
	public List<String> groups;
	public java.util.Map<String,String> extras;
	public byte[] avatar;
	public String note;
	public String birthday;

	public MsgContactInfo() {
	}

	@Override
	public void readFrom(DataReader rs) {
		name = rs.readString(null);
		type = rs.readByte(0);
		contactId = rs.readLong(0);
		firstName = rs.readString(null);
		lastName = rs.readString(null);
		email = rs.readString(null);
		phone = rs.readString(null);
		mobile = rs.readString(null);
		fax = rs.readString(null);
		company= rs.readString(null);
		title = rs.readString(null);
		address = rs.readString(null);
		website = rs.readString(null);
		// The group count is read with readByte. A count of zero or less leaves groups null.
		int count = rs.readByte(0);
		if (count > 0) {
			groups = new ArrayList<String>(count);
			while (count-- > 0) {
				String key = rs.readString(null);
				// Null group names are consumed but skipped, so groups can end up shorter than
				// count.
				if (key != null)
					groups.add(key);
			}
		} 
		// The extras count is also a byte. A count of zero or less leaves extras null.
		count = rs.readByte(0);
		if (count > 0) {
			extras = new java.util.HashMap<String,String>(count);
			while (count-- > 0) {
				String key = rs.readString(null);
				String value = rs.readString(null);
				// A pair is stored only when both key and value are non-null.
				if (value != null && key != null) {
					extras.put(key, value);
				}
			}
		}
		// avatar, note and birthday follow the two counted blocks, so those blocks must be fully
		// consumed first.
		avatar = rs.readByteArray(null);
		note = rs.readString(null);
		birthday = rs.readString(null);
	}
}
