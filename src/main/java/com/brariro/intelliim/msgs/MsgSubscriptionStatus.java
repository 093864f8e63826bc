/*
 * Decodes a subscription status update: id, expiry date, state, event type, a counted set of
 * key/value properties, then a reason.
 */
package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataReader;
import com.brariro.intelliim.serial.Streamable;

import java.util.Date;
import java.util.HashMap;

public class MsgSubscriptionStatus extends Streamable {
	public long subscriptionId;
	public int state;
	public Date expiresAt;
	public String eventType;
	public String reason;
	public HashMap<String, String> properties = new HashMap<String, String>();
	
	@Override
	public void readFrom(DataReader reader) {
		subscriptionId = reader.readLong(0L);
		// expiresAt is read before state, unlike the declaration order.
		expiresAt = reader.readDate();
		// state falls back to -1, not 0.
		state = reader.readInt(-1);
		eventType = reader.readString(null);
		short count = reader.readShort(0);
		for (int i = 0; i < count; ++i) {
			String key = reader.readString(null);
			// Values fall back to an empty string. A pair is stored only if key and value are both
			// non-null, and a repeated key overwrites the earlier value.
			String value = reader.readString("");
			if (key != null && value != null)
				properties.put(key, value);
		}
		reason = reader.readString(null);
	}
}
