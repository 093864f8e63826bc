/*
 * Manages the GroupName table, which holds one row per group name per account along with a
 * displayProp value, and notifies observers of the ContactProvider content URI when groups change.
 * Because of the unique index on (acctKey, name), inserts skip names that already exist for the
 * account.
 */
package com.brariro.intelliim.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brariro.intelliim.android.MyApplication;

public class GroupName {
	public long acctKey;
	public long groupKey;
	public int displayProp;
	public String name;

	/**
	 * CONFLICT_IGNORE makes insertWithOnConflict return -1, not the existing groupKey, when the
	 * name already exists for the account; observers are notified only when notifyChange is true.
	 */
	public static long addGroupName(long acctKey, String name, boolean notifyChange) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("acctKey", acctKey);
		cv.put("displayProp", 0);

		long groupKey = DatabaseHelper.getDatabase().insertWithOnConflict("GroupName", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		if (notifyChange)
			MyApplication.getAppContext().getContentResolver().notifyChange(ContactProvider.contentUri, null);

		return groupKey;
	}

	/**
	 * Null when no group has this key.
	 */
	public static GroupName getGroupName(long groupKey) {
		String[] selectionArgs = { Long.toString(groupKey) };
		String[] columns = { "name", "acctKey", "displayProp" };

		Cursor c = DatabaseHelper.getDatabase().query("GroupName", columns, "groupKey=?", selectionArgs, null, null, null);
		GroupName groupName = null;
		if (c.moveToNext()) {
			groupName = new GroupName();
			groupName.groupKey = groupKey;
			groupName.name = c.getString(0);
			groupName.acctKey = c.getLong(1);
			groupName.displayProp = c.getInt(2);
		}
		c.close();

		return groupName;
	}

	public static void setDisplayProp(long groupKey, int displayProp) {
		String[] selectionArgs = { Long.toString(groupKey) };

		ContentValues cv = new ContentValues();
		cv.put("displayProp", displayProp);

		DatabaseHelper.getDatabase().update("GroupName", cv, "groupKey=?", selectionArgs);
		// Always notifies, unlike addGroupName and deleteGroupName.
		MyApplication.getAppContext().getContentResolver().notifyChange(ContactProvider.contentUri, null);
	}

	public static void deleteGroupName(long groupKey, boolean notifyChange) {
		String[] selectionArgs = { Long.toString(groupKey) };

		// Removes only the name row; ContactGroup stores memberships by name text, with no
		// reference to GroupName, so memberships are left in place.
		DatabaseHelper.getDatabase().delete("GroupName", "groupKey=?", selectionArgs);
		if (notifyChange) {
			MyApplication.getAppContext().getContentResolver().notifyChange(ContactProvider.contentUri, null);
		}
	}

	public static void createTable(SQLiteDatabase db) {
		String sql = "create table GroupName (" + "groupKey integer primary key autoincrement, "
				+ "name text, "
				+ "acctKey integer not null references Account(acctKey) on delete cascade, "
				+ "displayProp integer "
				+ ")";
		db.execSQL(sql);
		db.execSQL("create unique index groupname_acctkey on GroupName(acctKey, name)");
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases at version 20 or older get this table dropped, rebuilt and filled from the
		// distinct (acctKey, name) pairs already in ContactGroup, each with displayProp 0.
		if (oldVersion <= 20) {
			db.execSQL("drop table if exists GroupName");
			createTable(db);
			String sql = "insert into GroupName (acctKey, name, displayProp) select distinct acctKey, name, 0 from ContactGroup";
			db.execSQL(sql);
		}
	}
}
