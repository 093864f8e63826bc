/*
 * Exposes the ChatRoom table as a content provider that also builds the room list shown per
 * account. Insert, update and delete write to the shared database and then notify observers of the
 * URI. A query with no path returns every room; "/unread" returns only rooms with new messages.
 * notifyChanged lets other code refresh observers of the base URI without writing.
 */
package com.brariro.intelliim.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brariro.intelliim.android.MyApplication;

public class ChatRoomProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.brariro.intelliim.chatroom");

	/**
	 * For callers that changed rooms outside this provider.
	 */
	public static void notifyChanged() {
		MyApplication.getAppContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		int rows = db.delete("ChatRoom", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/chatroom";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		long chatRoomId = db.insert("ChatRoom", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, Long.toString(chatRoomId));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		// Three selects are combined with UNION. The first gives one-to-one rooms joined to their
		// contact for name, image and status. The second gives group rooms, using the room's own
		// name. The third gives one header row per account, with column 2 set to 0 and _id set to
		// -acctKey. Ordering by account, then column 2, puts each header (0) before its rooms (1);
		// rooms then sort newest first. For example, account 3 shows row -3 and then its rooms.
		if (uri.getPath() == null || uri.getPath().length() == 0) {
			cursor = db.rawQuery("select r.acctKey, 1, r.lastMessageDate, c.name, r.lastMessage, r.hasNewMessage, r.roomKey _id, c.image, r.isGroupMessage, c.status, c.isFavorite from ChatRoom r, Contact c where r.acctKey = c.acctKey and r.roomId = c.contactId "
					+ "union select r.acctKey, 1, r.lastMessageDate, r.name, r.lastMessage, r.hasNewMessage, r.roomKey _id, null, isGroupMessage, 0, 0 from ChatRoom r where isGroupMessage != 0 "
					+ "union select a.acctKey, 0, 0, a.name, null, 0, -a.acctKey, null, 0, c.status, 0 from Account a, Contact c on a.myContactKey = c.contactKey order by 1, 2, 3 desc", null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		else if (uri.getPath().equals("/unread")) {
			cursor = db.rawQuery("select r.acctKey, 1, r.lastMessageDate, c.name, r.lastMessage, r.hasNewMessage, r.roomKey _id, c.image, r.isGroupMessage, c.status, c.isFavorite from ChatRoom r, Contact c where r.acctKey = c.acctKey and r.roomId = c.contactId and r.hasNewMessage != 0 "
					+ "union select r.acctKey, 1, r.lastMessageDate, r.name, r.lastMessage, r.hasNewMessage, r.roomKey _id, null, isGroupMessage, 0, 0 from ChatRoom r where isGroupMessage != 0 and r.hasNewMessage != 0 "
					+ "union select a.acctKey, 0, 0, a.name, null, 0, -a.acctKey, null, 0, c.status, 0 from Account a, Contact c on a.myContactKey = c.contactKey order by 1, 2, 3 desc", null);
			// Registered on the base URI rather than "/unread", so changes notified on the base
			// URI also refresh this list.
			cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		}
		// Any other path returns null.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = DatabaseHelper.openDatabase(getContext());
		int rows = db.update("ChatRoom", values, where, whereArgs);
		// With where arguments, the notified URI gets the first argument appended as a path
		// segment, e.g. "17" gives the URI plus "/17". Without arguments, the URI is notified
		// unchanged.
		getContext().getContentResolver().notifyChange(whereArgs == null || whereArgs.length == 0 ? uri : Uri.withAppendedPath(uri, whereArgs[0]), null);
		return rows;
	}
}
