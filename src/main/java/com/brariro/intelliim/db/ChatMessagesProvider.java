/*
 * Serves the ChatMessage rows of one chat room, with the room key taken from the URI path. Inserts
 * notify observers of the given URI. Delete and update do nothing and return 0.
 */
package com.brariro.intelliim.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brariro.intelliim.android.MyApplication;

public class ChatMessagesProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.brariro.intelliim.chatmessages");

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/chatmessages";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		long messageKey = db.insert("ChatMessage", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, Long.toString(messageKey));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		Cursor cursor;
		// A path such as "/images/42" gives room key "42", since substring(8) skips "/images/".
		// Only messages with an image are returned, in date order.
		if (uri.getPath().startsWith("/images/")) {
			whereArgs = new String[] { uri.getPath().substring(8) };
			// messageKey is aliased to _id, the row id column that Android cursor adapters expect.
			cursor = db.rawQuery("select messageKey _id, image from ChatMessage where chatRoomKey=? and image not null order by date", whereArgs);
		}
		else {
			// A path such as "/42" gives "42". Projection, selection and sort order from the
			// caller are ignored.
			whereArgs = new String[] { uri.getPath().substring(1) };
			cursor = db.rawQuery("select date, isSystemMsg, contactKey, message, messageKey _id, sequence, image, specialImage from ChatMessage where chatRoomKey=? order by 1", whereArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			// Opening a room's messages marks the room read. When any row changed, the room list
			// is notified so its unread markers refresh.
			if (ChatRooms.markAsRead(whereArgs[0]) > 0) {
				MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}

}
