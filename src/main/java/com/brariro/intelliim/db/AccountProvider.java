/*
 * Exposes the Account table of the shared database as a content provider. Selection, arguments and
 * values go straight to SQLite. The URI affects only the type and the returned insert URI. No
 * change notifications are sent.
 */
package com.brariro.intelliim.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class AccountProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.brariro.intelliim.account");

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		return db.delete("Account", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// An empty or missing path names the whole table; any other path is treated as a single
		// account.
		if (uri.getPath() == null || uri.getPath().length() == 0)
			return "vnd.android.cursor.dir/account";
		else
			return "vnd.android.cursor.item/account";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		long accountId = db.insert("Account", null, values);
		// Appends the new row id to the given URI; a failed insert yields -1 as the id.
		return Uri.withAppendedPath(uri, Long.toString(accountId));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		// The URI is ignored and no notification URI is set on the cursor.
		return db.query("Account", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		return db.update("Account", values, where, whereArgs);
	}
}
