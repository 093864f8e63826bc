/*
 * Reads one contact record: id, a byte type, a sequence, the name and nine address and work
 * strings, then a byte-counted group list, a byte-counted key-value map, and finally avatar bytes
 * with an image URL and hash. MsgContactList fills its contacts with these.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgContactInfo extends Streamable
{	
	public String contactId;
	public int type;
	public long sequence;
	public String name;
	public String email;
	public String company;
	public String title;
	public String office;
	public String street;
	public String city;
	public String state;
	public String postalCode;
	public String country;
	public List<String> groups;
	public Map<String,String> extras;
	public byte[] avatar;
	public String imageUrl;
	public String imageHash;

	public MsgContactInfo() {
	}

	@Override
	public void readFrom(DataReader reader) {
		contactId = reader.readString(null);
		type = reader.readByte(0);
		sequence = reader.readLong(0);
		name = reader.readString(null);
		email = reader.readString(null);
		company = reader.readString(null);
		title = reader.readString(null);
		office = reader.readString(null);
		street = reader.readString(null);
		city= reader.readString(null);
		state = reader.readString(null);
		postalCode = reader.readString(null);
		country = reader.readString(null);
		// When the group count is 0 or less, groups keeps its prior value, which is null on a new
		// instance.
		int count = reader.readByte(0);
		if (count > 0) {
			groups = new ArrayList<String>(count);
			while (count-- > 0) {
				String key = reader.readString(null);
				// A null group name is consumed but skipped, so groups can end shorter than the
				// count.
				if (key != null)
					groups.add(key);
			}
		} 
		count = reader.readByte(0);
		if (count > 0) {
			extras = new HashMap<String,String>(count);
			while (count-- > 0) {
				String key = reader.readString(null);
				String value = reader.readString(null);
				// Key and value are both read before the check; for example, a count of 2 with one
				// null key yields a map of one entry.
				if (value != null && key != null) {
					extras.put(key, value);
				}
			}
		}
		// avatar, imageUrl and imageHash follow the two counted blocks, so those blocks must be fully
		// consumed first.
		avatar = reader.readByteArray(null);
		imageUrl = reader.readString(null);
		imageHash = reader.readString(null);
	}
}
