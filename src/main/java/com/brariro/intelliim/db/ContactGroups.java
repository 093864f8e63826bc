/*
 * Stores a contact's group memberships as rows of name, contactKey and acctKey in the ContactGroup
 * table, and reads, adds and removes those rows through DatabaseHelper.getDatabase().
 */
package com.brariro.intelliim.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ContactGroups {
	/**
	 * Returns the names in the order the query yields them, and an empty list rather than null
	 * when the contact has no groups.
	 */
	public static ArrayList<String> getGroupNames(long contactKey) {
		String[] columns = { "name" };
		String where = "contactKey=?";
		String[] keyValue = { Long.toString(contactKey) };

		Cursor c = DatabaseHelper.getDatabase().query("ContactGroup", columns, where, keyValue, null, null, null);

		ArrayList<String> groups = new ArrayList<String>();
		while (c.moveToNext()) {
			groups.add(c.getString(0));
		}

		c.close();
		return groups;
	}

	/**
	 * No unique index covers ContactGroup, so adding the same name twice for a contact stores two
	 * rows, and getGroupNames lists the name twice.
	 */
	public static void addGroup(long contactKey, long acctKey, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("contactKey", contactKey);
		cv.put("acctKey", acctKey);
		DatabaseHelper.getDatabase().insert("ContactGroup", null, cv);
	}

	/**
	 * Removes every row with this contact and name, duplicates included.
	 */
	public static void removeGroup(long contactKey, String name) {
		String where = "contactKey=? and name=?";
		String keyValue[] = { Long.toString(contactKey), name };
		DatabaseHelper.getDatabase().delete("ContactGroup", where, keyValue);
	}

	public static void createTable(SQLiteDatabase db) {
		// Both keys cascade, so deleting a contact or an account removes its memberships once
		// DatabaseHelper.onOpen has enabled foreign keys.
		String sql = "create table ContactGroup (name text, "
				+ "contactKey integer not null references Contact(contactKey) on delete cascade, acctKey integer not null references Account(acctKey) on delete cascade )";
		db.execSQL(sql);
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Removes the group from every contact of the account and returns how many memberships were
	 * deleted.
	 */
	public static int deleteGroup(long acctKey, String groupName) {
		String where = "acctKey=? and name=?";
		String[] keyValue = { Long.toString(acctKey), groupName };
		return DatabaseHelper.getDatabase().delete("ContactGroup", where, keyValue);
	}

	public static void deleteGroupsForContact(long contactKey) {
		String where = "contactKey=?";
		String[] keyValue = { Long.toString(contactKey) };
		DatabaseHelper.getDatabase().delete("ContactGroup", where, keyValue);

	}

}
