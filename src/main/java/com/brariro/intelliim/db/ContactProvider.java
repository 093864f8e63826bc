/*
 * Serves contact lists to content resolvers from the Contact, Account, ContactGroup and GroupName
 * tables of the shared database. query picks a fixed SQL statement by URI path and returns null
 * for unknown paths. insert, update and delete apply the caller's values and selection to the
 * Contact table and then notify observers. Several views add pseudo-rows built from Account, with
 * negative _id values, that act as headers among the contact rows. resetStatus is a static helper
 * that writes presence fields directly without notifying.
 */
package com.brariro.intelliim.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactProvider extends ContentProvider {

	public static final Uri contentUri = Uri.parse("content://com.brariro.intelliim.contact");

	/**
	 * Sets every buddy of the account to status 0, with the priority PresenceStatus gives that
	 * status, and clears activity; non-buddy rows keep their values.
	 */
	public static void resetStatus(long acctKey) {
		ContentValues values = new ContentValues();
		values.put("status", 0);
		values.put("statusOrder", PresenceStatus.getStatusPriority(0));
		values.put("activity", (String) null);
		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(acctKey);
		DatabaseHelper.getDatabase().update("Contact", values, "acctKey=? and isBuddy!=0", selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The URI selects nothing; the caller's selection alone decides which Contact rows go, and
		// a null selection removes them all.
		int result = DatabaseHelper.openDatabase(getContext()).delete("Contact", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		// Any non-empty path, including /favorites or /groups, reports the single-item type.
		return null != uri.getPath() && uri.getPath().length() != 0 ? "vnd.android.cursor.item/account" : "vnd.android.cursor.dir/account";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long result = DatabaseHelper.openDatabase(getContext()).insert("Contact", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The returned URI ends in the new row id, or in -1 when the insert failed.
		return Uri.withAppendedPath(uri, Long.toString(result));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		if (uri.getPath() == null || uri.getPath().length() == 0) {
			SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
			// Each account adds one header row with statusOrder -1 and _id -acctKey, for example
			// -3 for account 3. Ordering by acctKey, statusOrder and name then puts it ahead of
			// that account's contacts. The where clause keeps buddies plus any contact whose
			// statusOrder is 0.
			result = db.rawQuery("select acctKey, statusOrder, name, contactKey _id, note, status, isFavorite, image, presenceTime from Contact where isBuddy != 0 or statusOrder = 0 union select a.acctKey, -1, a.name, -a.acctKey, null, c.status, 0, null, 0 from Account a, Contact c on a.myContactKey = c.contactKey order by 1, 2, 3 collate nocase",  null);
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}
		else if (uri.getPath().equals("/favorites")) {
			SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
			result = db.rawQuery("select acctKey, statusOrder, name, contactKey _id, note, status, isFavorite, image, presenceTime from Contact where isBuddy != 0 and isFavorite != 0 union select a.acctKey, -1, a.name, -a.acctKey, null, c.status, 0, null, 0 from Account a, Contact c on a.myContactKey = c.contactKey order by 1, 2, 3  collate nocase", null);
			result.setNotificationUri(getContext().getContentResolver(), contentUri);
		}
		else if (uri.getPath().equals("/groups")) {
			SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
			// Grouped contacts carry their group name in column 10, which leads the ordering.
			// Group headers use statusOrder -3 to sort first in their group, with groupKey in the
			// presenceTime column and _id -groupKey-1000000, so group 5 gives -1000005. This keeps
			// them apart from the -acctKey ids while acctKey stays below 1000000. Ungrouped
			// buddies and account rows fall into the '~' group, which sorts after names made of
			// ASCII letters and digits.
			result = db.rawQuery("select " +
					"c.acctKey, c.statusOrder, c.name, c.contactKey _id, c.note, c.status, c.isFavorite, c.image, c.presenceTime, " +
					"g.name " +
					"from Contact c, ContactGroup g, GroupName n " +
					"where g.contactKey = c.contactKey and g.acctKey = n.acctKey and n.name = g.name and n.displayProp = 0 " +
					"union " +
					"select distinct n.acctKey, -3, a.name, -n.groupKey-1000000, null, null, 0, null, n.groupKey, n.name " +
					"from ContactGroup g, Account a, GroupName n " +
					"where g.acctKey = a.acctKey and g.acctKey = n.acctKey and g.name = n.name and n.displayProp = 0 " +
					"union " +
					"select acctKey, statusOrder, name, contactKey, note, status, isFavorite, image, 0, '~' " +
					"from Contact " +
					"where isBuddy != 0 and contactKey not in (select distinct contactKey from ContactGroup) " +
					"union " +
					"select a.acctKey, -2, a.name, -a.acctKey, null, c.status, 0, null, 0, '~' " +
					"from Account a, Contact c on a.myContactKey = c.contactKey " +
					"order by 10, 1, 2, 3 collate nocase",  null);
			result.setNotificationUri(getContext().getContentResolver(), contentUri);
		}
		else if (uri.getPath().equals("/myStatus")) {
			SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
			// One row per account that has a server id, joined to its own contact for note, status
			// and image, with _id set to acctKey.
			result = db.rawQuery("select a.acctKey _id, a.name, c.note, c.status, a.acctType, a.userid, a.acctId, c.image from Account a, Contact c where a.myContactKey = c.contactKey and a.acctId != 0 order by 2", null);
			result.setNotificationUri(getContext().getContentResolver(), contentUri);
		}
		else if (uri.getPath().equals("/buddies")) {
			SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
			result = db.rawQuery("select acctKey, statusOrder, name, contactKey _id, note, status, isFavorite, image, presenceTime from Contact where isBuddy != 0 union select a.acctKey, -1, a.name, -a.acctKey, null, c.status, 0, null, 0 from Account a, Contact c on a.myContactKey = c.contactKey order by 1, 2, 3 collate nocase", null);
		}
		else if (uri.getPath().equals("/groupNames")) {
				SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
            // Column 6 is 1 for group rows and 0 for the per-account header rows, so sorting by
            // acctKey and then that column lists the header first. A header has _id -acctKey and a
            // member count of -1.
            result = db.rawQuery("select distinct acctKey, name, displayProp, groupKey _id, (select count(*) from ContactGroup g where g.acctKey = n.acctKey and g.name = n.name), 1 from GroupName n union select acctKey, name, 0, -acctKey, -1, 0 from Account a order by 1, 6, 2 collate nocase", null);
			result.setNotificationUri(getContext().getContentResolver(), contentUri);
		}
		else if (uri.getPath().startsWith("/groupNames/")) {
				SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
				String[] args = new String[1];
				// Drops the 12 characters of /groupNames/, so /groupNames/7 binds 7 as acctKey.
				args[0] = uri.getPath().substring(12);
            result = db.rawQuery("select distinct acctKey, name, displayProp, groupKey _id, (select count(*) from ContactGroup g where g.acctKey = n.acctKey and g.name = n.name) from GroupName n where acctKey=? order by 2 collate nocase", args);
		}
		else if (uri.getPath().startsWith("/group/")) {
				SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
				String[] args = new String[1];
				// Drops the 7 characters of /group/, so /group/42 binds 42 as groupKey.
				args[0] = uri.getPath().substring(7);
			result = db.rawQuery(
				"select c.acctKey, c.statusOrder, c.name, c.contactKey _id, c.note, c.status, c.isFavorite, c.image, c.presenceTime, g.name " +
				"from Contact c, ContactGroup g, GroupName n " +
				"where n.groupKey=? and n.acctKey = g.acctKey and n.name = g.name and g.contactKey = c.contactKey " +
				"order by 10, 1, 2, 3 collate nocase", 
				args);
			result.setNotificationUri(getContext().getContentResolver(), contentUri);
		}
		else if (uri.getPath().startsWith("/buddies/")) {
				SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
			String[] args = new String[1];
			// Drops the 9 characters of /buddies/, leaving the acctKey whose buddies are listed by
			// name.
			args[0] = uri.getPath().substring(9);
			result = db.rawQuery(
				"select acctKey, statusOrder, name, contactKey _id, note, status, isFavorite, image, presenceTime " +
				"from Contact " +
				"where acctKey=? and isBuddy != 0 order by name collate nocase",
				args);
		}
		// Stays null when no branch matched the path.
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = DatabaseHelper.openDatabase(getContext()).update("Contact", values, selection, selectionArgs);
		// The first selection argument, if any, is appended to the notify URI.
		getContext().getContentResolver().notifyChange(selectionArgs == null || selectionArgs.length == 0 ? uri : Uri.withAppendedPath(uri, selectionArgs[0]), null);
		return result;
	}
}
