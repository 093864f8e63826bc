/*
 * Maps rows of the Contact table to Contact objects and offers static helpers that read, insert,
 * update and delete contacts, either by contactKey or by the pair of acctKey and contactId. The
 * helpers use DatabaseHelper.getDatabase(), except getContact, createTable and upgradeTable, which
 * work on a database passed in. Lookups by account and contactId rely on the unique index that
 * createTable puts on those two columns, so at most one row can match. Most single-value readers
 * open a cursor, read the first row if there is one, close the cursor and otherwise return a
 * default.
 */
package com.brariro.intelliim.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brariro.intelliim.msgs.MsgUpdateContactGroupsReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.Date;

public class Contact {
	/**
	 * Column order here must match the indexes the Cursor constructor reads: position i in this
	 * array is read with c.getX(i), so inserting or reordering a name shifts every later field.
	 */
	private static final String[] columns = { "contactKey", "activity", "city", "company", "contactId", "country", "displayName", "email", "isBuddy", "isFavorite", "locationLat", "locationLong",
			"locationName", "name", "note", "office", "onlineAlert", "postalCode", "presenceTime", "state", "street", "title", "tzName", "updSequenceContact", "updSequenceStatus", "acctKey",
			"image", "status", "statusOrder", "imageUrl", "imageHash" };

	/**
	 * Zero means no stored row; SQLite autoincrement keys start at 1, which is why findContactKey
	 * also uses 0 for not found.
	 */
	public long contactKey = 0;

	public String activity;
	public String city;
	public String company;
	public String contactId;
	public String country;
	public String displayName;
	public String email;
	public boolean isBuddy;
	public boolean isFavorite;
	public int locationLat;
	public int locationLong;
	public String locationName;
	public String name;
	public String note;
	public String office;
	public boolean onlineAlert;
	public String postalCode;
	public Date presenceTime;
	public String state;
	public String street;
	public String title;
	public String tzName;

	public long updSequenceContact;
	public long updSequenceStatus;

	public long acctKey;

	public byte[] image;

	public int status;
	public int statusOrder;

	public String imageUrl;
	public String imageHash;

	public Contact() {
	}

	/**
	 * Expects a cursor positioned on a row whose columns follow the columns array, as getContact
	 * queries it; booleans are stored as integers, and any positive value reads as true.
	 */
	public Contact(Cursor c) {
		contactKey = c.getLong(0);
		activity = c.getString(1);
		city = c.getString(2);
		company = c.getString(3);
		contactId = c.getString(4);
		country = c.getString(5);
		displayName = c.getString(6);
		email = c.getString(7);
		isBuddy = c.getInt(8) > 0;
		isFavorite = c.getInt(9) > 0;
		locationLat = c.getInt(10);
		locationLong = c.getInt(11);
		locationName = c.getString(12);
		name = c.getString(13);
		note = c.getString(14);
		office = c.getString(15);
		onlineAlert = c.getInt(16) > 0;
		postalCode = c.getString(17);
		// The column holds seconds while Date takes milliseconds, so a stored 90 becomes 90000 ms.
		presenceTime = new Date(c.getLong(18) * 1000);
		state = c.getString(19);
		street = c.getString(20);
		title = c.getString(21);
		tzName = c.getString(22);
		updSequenceContact = c.getLong(23);
		updSequenceStatus = c.getLong(24);
		acctKey = c.getLong(25);
		image = c.getBlob(26);
		status = c.getInt(27);
		statusOrder = c.getInt(28);
		imageUrl = c.getString(29);
		imageHash = c.getString(30);
	}

	/**
	 * Changes only the columns present in cv, on the row with this key, and returns the number of
	 * rows changed, which is 0 if the key does not exist.
	 */
	public static int updateContact(ContentValues cv, long contactKey) {
		String where = "contactKey=?";
		String keyValue[] = { Long.toString(contactKey) };
		return DatabaseHelper.getDatabase().update("Contact", cv, where, keyValue);
	}

	/**
	 * Returns the existing key for this account and contactId, or inserts a row with defaults and
	 * returns its new key; insert yields -1 if the row cannot be written.
	 */
	public static long getOrCreateContact(long acctKey, String contactId, boolean isBuddy, String name) {
		long contactKey = findContactKey(acctKey, contactId);

		if (contactKey <= 0) {
			// The email and the fallback name drop a leading sip: scheme, so contactId sip:bob
			// stores email bob and, when name is null, name bob.
			String email = contactId.startsWith("sip:") ? contactId.substring(4) : contactId;

			ContentValues cv = new ContentValues();
			cv.put("acctKey", acctKey);
			cv.put("contactId", contactId);
			cv.put("email", email);
			cv.put("isBuddy", isBuddy);
			cv.put("isFavorite", 0);
			cv.put("name", name != null ? name : email);
			cv.put("status", 0);

			contactKey = DatabaseHelper.getDatabase().insert("Contact", null, cv);
		}

		return contactKey;
	}

	/**
	 * Loads every column of one contact into a full object, or returns null when no row has this
	 * key.
	 */
	public static Contact getContact(SQLiteDatabase db, long contactKey) {
		Contact contact = null;

		String where = "contactKey=?";
		String[] keyValue = { Long.toString(contactKey) };

		Cursor c = db.query("Contact", columns, where, keyValue, null, null, null);

		if (c.moveToNext())
			contact = new Contact(c);

		c.close();

		return contact;
	}

	/**
	 * Fills only contactId and acctKey and leaves the other fields at their defaults; null when
	 * the key is unknown.
	 */
	public static Contact getContactIdentity(Long contactKey) {
		Contact contact = null;

		String[] resultColumns = { "contactId", "acctKey" };
		String where = "contactKey=?";
		String[] keyValue = { Long.toString(contactKey) };

		Cursor c = DatabaseHelper.getDatabase().query("Contact", resultColumns, where, keyValue, null, null, null);

		if (c.moveToNext()) {
			contact = new Contact();
			contact.contactId = c.getString(0);
			contact.acctKey = c.getLong(1);
		}

		c.close();

		return contact;
	}

	/**
	 * Returns No Name only when no row exists; a row whose name column is null yields null.
	 */
	public static String getNameByKey(long contactKey) {
		String[] columns = { "name" };
		String where = "contactKey=?";
		String[] keyValue = { Long.toString(contactKey) };

		String name = "No Name";
		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);

		if (c.moveToNext()) {
			name = c.getString(0);
		}

		c.close();

		return name;
	}

	/**
	 * The column name goes into the query as a column, not as a bound argument, so it must name a
	 * real column of Contact; defaultValue is returned only when no row matches.
	 */
	public static String getStringColumn(long contactKey, String column, String defaultValue) {
		String[] columns = { column };
		String where = "contactKey=?";
		String[] keyValue = { Long.toString(contactKey) };

		String value = defaultValue;
		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);
		if (c.moveToNext()) {
			value = c.getString(0);
		}

		c.close();

		return value;
	}

	/**
	 * Sends the contact's whole group list: the names from ContactGroup plus #Favorites when the
	 * row is marked favorite, added only to the in-memory list. Nothing is sent when the key has
	 * no row. acctId is used both as the message's accountId and as the first argument to
	 * sendWithId.
	 */
	public static void updateContactGroups(long contactKey, long acctId) {
		Contact contact = Contact.getFavoriteContact(contactKey);
		if (contact != null) {
			MsgUpdateContactGroupsReq req = new MsgUpdateContactGroupsReq();
			req.accountId = acctId;
			req.contactId = contact.contactId;
			req.groupNames = ContactGroups.getGroupNames(contactKey);
			if (contact.isFavorite) {
				req.groupNames.add("#Favorites");
			}
			SocketConnection.sendWithId(req.accountId, req);
		}
	}

	/**
	 * With foreign keys enabled, the ContactGroup rows that reference this contact are removed by
	 * the cascade.
	 */
	public static void deleteContact(long acctKey, String contactId) {
		String where = "acctKey=? and contactId=?";
		String[] keyValue = { Long.toString(acctKey), contactId };

		DatabaseHelper.getDatabase().delete("Contact", where, keyValue);
	}

	/**
	 * Account must already exist, since acctKey references it, which is why DatabaseHelper creates
	 * Account first.
	 */
	public static void createTable(SQLiteDatabase db) {
		String sql = "create table Contact (" + "contactKey integer primary key autoincrement, status integer, statusOrder integer, activity text, city text, company text, contactId text not null, "
				+ "country text, displayName text, email text, image blob, isBuddy integer, isFavorite integer, locationLat integer, locationLong integer, locationName text, " + "name text, note text, office text, onlineAlert integer, postalCode text, presenceTime integer, "
				+ "state text, street text, title text, tzName text, updSequenceContact integer, updSequenceStatus integer, imageUrl text, imageHash text, "
				+ "acctKey integer not null references Account(acctKey) on delete cascade)";
		db.execSQL(sql);

		// Makes (acctKey, contactId) unique, so getOrCreateContact cannot add a second row for the
		// same contact, and the lookups by that pair see at most one row.
		db.execSQL("create unique index contact_id_acct_key on Contact(acctKey, contactId)");
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases at version 21 or older lack the two image columns that createTable now
		// includes; newer databases skip this step.
		if (oldVersion <= 21) {
			String sql = "alter table Contact add column imageUrl text";
			db.execSQL(sql);

			sql = "alter table Contact add column imageHash text";
			db.execSQL(sql);
		}
	}

	/**
	 * Returns 0 when no row matches, which getOrCreateContact treats as missing.
	 */
	public static long findContactKey(long acctKey, String contactId) {
		String[] columns = { "contactKey" };
		String where = "acctKey=? and contactId=?";
		String[] keyValue = { Long.toString(acctKey), contactId };

		long key = 0;
		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);

		if (c.moveToNext())
			key = c.getLong(0);

		c.close();
		return key;
	}

	/**
	 * Fills only contactId and isFavorite, the two values updateContactGroups needs; null when the
	 * key is unknown.
	 */
	public static Contact getFavoriteContact(Long contactKey) {
		Contact contact = null;

		String[] resultColumns = { "contactId", "isFavorite" };
		String where = "contactKey=?";
		String[] keyValue = { Long.toString(contactKey) };

		Cursor c = DatabaseHelper.getDatabase().query("Contact", resultColumns, where, keyValue, null, null, null);

		if (c.moveToNext()) {
			contact = new Contact();
			contact.contactId = c.getString(0);
			contact.isFavorite = c.getInt(1) != 0;
		}

		c.close();

		return contact;
	}

	/**
	 * Null when the key has no row, since contactId is declared not null.
	 */
	public static String getContactId(long contactKey) {
		String[] columns = { "contactId" };
		String where = "contactKey=?";
		String[] keyValue = { Long.toString(contactKey) };

		String contactId = null;
		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);

		if (c.moveToNext())
			contactId = c.getString(0);

		c.close();
		return contactId;
	}

	/**
	 * With a matching row, returns its name as stored, even if that is null; without one, returns
	 * contactId minus any leading sip:, so sip:bob gives bob.
	 */
	public static String getNameOrUri(long acctKey, String contactId) {
		String[] columns = { "name" };
		String where = "acctKey=? and contactId=?";
		String[] keyValue = { Long.toString(acctKey), contactId };

		String name = contactId;
		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);

		if (c.moveToNext()) {
			name = c.getString(0);
		} else if (name.startsWith("sip:")) {
			name = name.substring(4);
		}

		c.close();
		return name;
	}

	/**
	 * Unknown when no row matches; PresenceStatus also maps out-of-range status values to Unknown.
	 */
	public static String getStatusText(long acctKey, String contactId) {
		String[] columns = { "status" };
		String where = "acctKey=? and contactId=?";
		String[] keyValue = { Long.toString(acctKey), contactId };

		String statusText = "Unknown";
		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);

		if (c.moveToNext()) {
			int status = c.getInt(0);
			statusText = PresenceStatus.getStatusLabel(status);
		}

		c.close();
		return statusText;
	}

	/**
	 * Returns 0 when no row matches, otherwise the drawable that PresenceStatus picks from status
	 * and isFavorite.
	 */
	public static int getPresenceIcon(long acctKey, String contactId) {
		String[] columns = { "status", "isFavorite" };
		String where = "acctKey=? and contactId=?";
		String[] keyValue = { Long.toString(acctKey), contactId };

		int icon = 0;
		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);

		if (c.moveToNext()) {
			int status = c.getInt(0);
			boolean isFavorite = c.getInt(1) != 0;
			icon = PresenceStatus.getStatusIcon(status, isFavorite);
		}
		c.close();
		return icon;
	}

	/**
	 * Null when no row matches.
	 */
	public static byte[] getImage(long acctKey, String contactId) {
		String[] columns = { "image" };
		String where = "acctKey=? and contactId=?";
		String[] keyValue = { Long.toString(acctKey), contactId };

		byte[] image = null;
		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);

		if (c.moveToNext())
			image = c.getBlob(0);

		c.close();
		return image;
	}

	/**
	 * Finds a contact by the URI stored in contactId and fills only contactKey and name; null when
	 * absent.
	 */
	public static Contact getContactKeyAndName(long acctKey, String uri) {
		Contact contact = null;
		String[] columns = { "contactKey", "name" };
		String where = "acctKey=? and contactId=?";
		String[] keyValue = { Long.toString(acctKey), uri };

		Cursor c = DatabaseHelper.getDatabase().query("Contact", columns, where, keyValue, null, null, null);
		if (c.moveToNext()) {
			contact = new Contact();
			contact.contactKey = c.getLong(0);
			contact.name = c.getString(1);
		}

		c.close();
		return contact;
	}
}
