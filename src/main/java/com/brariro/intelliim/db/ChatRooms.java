package com.brariro.intelliim.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.msgs.MsgConfMessageReadReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

public class ChatRooms {
	/**
	 * Update the last message details of a chat room
	 * 
	 * @param roomKey	The primary key of the chat room
	 * @param lastMessageDate	The date of the last message
	 * @param lastMessage	The last message
	 * @param hasNewMessage	If true, this chat room is marked as having new messages
	 * @return	The number of rows affected
	 */
	public static int updateLastMessage(long roomKey, int lastMessageDate, String lastMessage, boolean hasNewMessage)
	{
		ContentValues values = new ContentValues();
		// The date is in seconds, matching the ChatMessage date column.
		values.put("lastMessageDate", lastMessageDate);
		values.put("lastMessage", lastMessage);
		values.put("hasNewMessage", hasNewMessage);
		
		String[] whereClause = {Long.toString(roomKey)};
		
		return DatabaseHelper.getDatabase().update("ChatRoom", values, "roomKey=?", whereClause);
	}
	
	/**
	 * Update the contacts who involved in this group chat 
	 * @param roomKey	The primary key of the chat room
	 * @param name	The display name of this chat room
	 * @param contact1	The first participant contact key
	 * @param contact2	The second participant contact key
	 * @param contact3	The third participant contact key
	 * @return	The number of rows affected
	 */
	public static int updateRoomContacts(long roomKey, String name, long contact1, long contact2, long contact3)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("contact1", contact1);
		values.put("contact2", contact2);
		values.put("contact3", contact3);
		
		String[] whereClause = {Long.toString(roomKey)};
		
		return DatabaseHelper.getDatabase().update("ChatRoom", values, "roomKey=?", whereClause);
	}
	
	/**
	 * Update the group participants of a room
	 * @param roomKey	The primary key of the chat room
	 * @param participants	The set of participants in contact keys
	 * @return	The number of rows affected
	 */
	public static int updateGroupParticipants(long roomKey, HashSet<Long> participants)
	{
		ContentValues values = new ContentValues();
		values.put("groupParticipants", DatabaseHelper.serialize(participants));
		
		String[] whereClause = {Long.toString(roomKey)};
		
		return DatabaseHelper.getDatabase().update("ChatRoom", values, "roomKey=?", whereClause);
	}
	
	/**
	 * Mark a chat room as read if it has not yet marked
	 * @param roomKey	The chat room key
	 * @return	The number of rows affected
	 */
	public static int markAsRead(long roomKey)
	{
		return markAsRead(Long.toString(roomKey));
	}
	
	/**
	 * Mark a chat room as read (unflag hasNewMessage) if it has not yet marked
	 * @param roomKey	The chat room key
	 * @return	The number of rows affected
	 */
	public static int markAsRead(String roomKey)
	{
		ContentValues values = new ContentValues();
		values.put("hasNewMessage", false);
		String[] roomKeyArray = {roomKey};
		
		// The hasNewMessage condition makes this update a no-op on rooms already read. Then no
		// read request is sent, so repeated calls send it at most once per new-message flag.
		int number = DatabaseHelper.getDatabase().update("ChatRoom", values, "roomKey=? and hasNewMessage != 0", roomKeyArray);
		
		if(number > 0)
		{
			String[] column2Get = {"acctKey", "roomId", "msgSequence"};
			Cursor cursor = DatabaseHelper.getDatabase().query("ChatRoom", column2Get, "roomKey=?", roomKeyArray, null, null, null);
			if(cursor.moveToNext())
			{
				MsgConfMessageReadReq req = new MsgConfMessageReadReq();
				// The stored acctKey is mapped to an account ID. A result of 0 or less sends
				// nothing, though the flag stays cleared.
				req.accountId = Account.getAcctId(cursor.getLong(0));
				if(req.accountId > 0)
				{
					req.roomId = cursor.getString(1);
					// The read request carries the room's stored msgSequence.
					req.sequence = cursor.getLong(2);
					
					SocketConnection.sendWithId(req.accountId, req);
				}
			}
			
			cursor.close();
		}
		
		return number;
	}
	
	/**
	 * Find a record by account ID and the room ID and return the room key
	 * @param acctKey	The account key
	 * @param roomId	The room ID
	 * @return	0 if not found, or the primary key of the row
	 */
	public static long findRoomKey(long acctKey, String roomId)
	{
		return findRoomKey(Long.toString(acctKey), roomId);
	}
	
	/**
	 * Create a new chat room for an account.
	 * @param acctKey	The account key to associate with
	 * @param roomId	The chat room ID (nullable). A new chat room ID will be auto generated if roomId is null.
	 * @param notify	Notify content changes
	 * @return	The primary key of the chat room. If a record is found with the same account key and chat room ID, that primary key will be returned.
	 */
	public static long createRoom(long acctKey, String roomId, boolean notify)
	{
		// A generated ID skips the duplicate lookup. It always starts with "conf:", so the room is
		// always a group.
		if(roomId==null)
		{
			Account account = Account.findTypeByAcctKey(acctKey);
			if(account!=null && account.acctType!=null && account.acctType.equals("lync"))
			{
				String myContactId = Contact.getContactId(account.myContactKey);
				// A placeholder SIP ID is used when the account's contact has no ID, so the room
				// ID can still be built.
				String lyncId = myContactId==null?"sip:unknown.user@error":myContactId;
				
				// Generate a chat room ID
				roomId = "conf:" + lyncId + ";gruu;opaque=app:conf:focus:id:" + randomId(8);
			}
			else
			{
				roomId = "conf:" + UUID.randomUUID().toString();
			}
		}
		else
		{
			// A room already stored for this account and ID is reused. The unique (acctKey,
			// roomId) index would reject a second insert.
			long roomKey = findRoomKey(acctKey, roomId);
			
			if(roomKey!=0)
				return roomKey;
		}
		
		ContentValues values = new ContentValues();
		values.put("acctKey", acctKey);
		values.put("roomId", roomId);
		
		// Group status comes only from the "conf:" prefix, for supplied IDs as well as generated
		// ones.
		boolean isGroupMessage = roomId.startsWith("conf:");
		
		values.put("isGroupMessage", isGroupMessage);
		values.put("lastMessageDate", (int)(System.currentTimeMillis() / 1000));
		values.put("name", isGroupMessage?"Group Chat":Contact.getNameOrUri(acctKey, roomId));
		
		// Returns -1 if the insert fails.
		long roomKey = DatabaseHelper.getDatabase().insert("ChatRoom", null, values);
		
		if(notify)
			MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
		
		return roomKey;
	}
	
	/**
	 * Create a group chat room
	 * @param acctKey	The account key
	 * @param contacts An array of contact keys
	 * @param notify	Notify change
	 * @return	The new row ID
	 */
	public static long createGroupRoom(long acctKey, long[] contacts, boolean notify)
	{
		// The set drops duplicate contact keys.
		HashSet<Long> set = new HashSet<Long>();
		for(long contactKey : contacts)
			set.add(contactKey);
		
		return createGroupRoom(acctKey, set, notify);
	}
	
	/**
	 * Always creates a new group room with a freshly generated ID; no lookup for an existing room.
	 */
	public static long createGroupRoom(long acctKey, HashSet<Long> groupMembers, boolean notify)
	{
		ContentValues values = new ContentValues();
		values.put("acctKey", acctKey);
		
		Account account = Account.findTypeByAcctKey(acctKey);
		if(account!=null && account.acctType!=null && account.acctType.equals("lync"))
		{
			String myContactId = Contact.getContactId(account.myContactKey);
			String lyncId = myContactId==null?"sip:unknown.user@error":myContactId;
			
			// Generate a chat room ID
			values.put("roomId", "conf:" + lyncId + ";gruu;opaque=app:conf:focus:id:" + randomId(8));
		}
		else
		{
			values.put("roomId", "conf:" + UUID.randomUUID().toString());
		}
		
		values.put("isGroupMessage", true);
		values.put("lastMessageDate", (int)(System.currentTimeMillis() / 1000));
		values.put("name", "Group Chat");
		values.put("groupParticipants", DatabaseHelper.serialize(groupMembers));
		
		long roomKey = DatabaseHelper.getDatabase().insert("ChatRoom", null, values);
		
		if(notify)
			MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
		
		return roomKey;
	}
	
	/**
	 * Find a record by account ID and the room ID and return the room key
	 * @param acctKey	The account key
	 * @param roomId	The room ID
	 * @return	0 if not found, or the primary key of the row
	 */
	public static long findRoomKey(String acctKey, String roomId)
	{
		String[] columns = {"roomKey"};
		String[] whereArgs = {acctKey, roomId};
		
		// 0 means not found. Autoincrement keys start at 1, so 0 never names a real room.
		long key = 0;
		Cursor cursor = DatabaseHelper.getDatabase().query("ChatRoom", columns, "acctKey=? and roomId=?", whereArgs, null, null, null);
		if(cursor.moveToNext())
		{
			key = cursor.getLong(0);
		}
		
		cursor.close();
		
		return key;
	}
	
	public long contact1;
	public long contact2;
	public long contact3;
	public HashSet<Long> groupParticipants;
	
	/**
	 * When no row matches, this returns an object with zero contacts and null groupParticipants
	 * rather than null.
	 */
	public static ChatRooms getRoom(long roomKey)
	{
		String[] columns = {"contact1", "contact2", "contact3", "groupParticipants"};
		String[] whereArgs = {Long.toString(roomKey)};
		
		Cursor cursor = DatabaseHelper.getDatabase().query("ChatRoom", columns, "roomKey=?", whereArgs, null, null, null);
		
		ChatRooms room = new ChatRooms();
		
		if(cursor.moveToNext())
		{
			room.contact1 = cursor.getLong(0);
			room.contact2 = cursor.getLong(1);
			room.contact3 = cursor.getLong(2);
			// The blob must hold a serialized HashSet<Long>, as written by updateGroupParticipants
			// and createGroupRoom.
			room.groupParticipants = (HashSet<Long>) DatabaseHelper.deserialize(cursor.getBlob(3));
		}
		
		cursor.close();
		
		return room;
	}
	
	/**
	 * Uppercase letters and digits from SecureRandom. Eight characters give 36^8, about 2.8
	 * trillion, possible IDs.
	 */
	private static String randomId(int length)
	{
		final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuffer buffer = new StringBuffer(length);
		
		Random random = new SecureRandom();
		for(int i=0; i<length; i++)
			buffer.append(chars.charAt(random.nextInt(chars.length())));
		
		return buffer.toString();
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL("create table ChatRoom (roomKey integer primary key autoincrement, contact1 integer, contact2 integer, contact3 integer, dirName text, fileNumber integer, hasNewMessage integer, isGroupMessage integer, lastMessage text, lastMessageDate integer, msgSequence integer, name text, roomId text, groupParticipants blob, draftMessage text, acctKey integer not null references Account(acctKey) on delete cascade)");
		// One room per account and room ID; createRoom relies on this when it looks up before
		// inserting.
		db.execSQL("create unique index chatroom_id_acct_key on ChatRoom(acctKey, roomId)");
	}
	
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Databases at version 25 or older predate the draftMessage column.
		if(oldVersion<=25)
		{
			db.execSQL("alter table ChatRoom add column draftMessage text");
		}
	}
	
	/**
	 * Update the message typed in the chat room (but not yet sent)
	 * @param roomKey	The chat room key
	 * @param message	The message typed
	 * @return	The number of affected rows
	 */
	public static int updateDraftMessage(long roomKey, String message)
	{
		ContentValues values = new ContentValues();
		values.put("draftMessage", message);
		
		String[] whereClause = {Long.toString(roomKey)};
		
		return DatabaseHelper.getDatabase().update("ChatRoom", values, "roomKey=?", whereClause);
	}
	
	/**
	 * Clear hasNewMessage flag if there is flag set
	 * @param roomKey	The chat room key
	 */
	public static void clearNewMessageFlag(long roomKey)
	{
		ContentValues values = new ContentValues();
		values.put("hasNewMessage", false);
		String[] roomKeyArray = {Long.toString(roomKey)};
		
		// Same conditional update as markAsRead, but it notifies listeners and sends no read
		// request.
		int number = DatabaseHelper.getDatabase().update("ChatRoom", values, "roomKey=? and hasNewMessage != 0", roomKeyArray);
		
		if(number>0)
		{
			MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
		}
	}
	
	public static int deleteRoom(long roomKey)
	{
		String[] whereArgs = {Long.toString(roomKey)};
		// ChatMessage rows reference this table with on delete cascade.
		return DatabaseHelper.getDatabase().delete("ChatRoom", "roomKey=?", whereArgs);
	}
	
	public static String getRoomId(long roomKey)
	{
		String[] columns = {"roomId"};
		String[] whereArgs = {Long.toString(roomKey)};
		
		String roomId = null;
		
		Cursor cursor = DatabaseHelper.getDatabase().query("ChatRoom", columns, "roomKey=?", whereArgs, null, null, null);
		
		if(cursor.moveToNext())
			roomId = cursor.getString(0);
		
		cursor.close();
		
		return roomId;
	}
	
	public static long getAcctId(long roomKey)
	{
		String[] columns = {"acctKey"};
		String[] whereArgs = {Long.toString(roomKey)};
		
		long acctKey = 0;
		
		Cursor cursor = DatabaseHelper.getDatabase().query("ChatRoom", columns, "roomKey=?", whereArgs, null, null, null);
		
		if(cursor.moveToNext())
			acctKey = cursor.getLong(0);
		
		cursor.close();
		
		// Returns the account ID from Account.getAcctId, not the acctKey column. It is 0 when the
		// room is missing or acctKey is not positive.
		return acctKey>0?Account.getAcctId(acctKey):0;
	}
	
	public static HashSet<Long> getGroupParticipants(long roomKey)
	{
		byte[] blob = null;
		
		String[] columns = {"groupParticipants"};
		String[] whereArgs = {Long.toString(roomKey)};
		
		Cursor cursor = DatabaseHelper.getDatabase().query("ChatRoom", columns, "roomKey=?", whereArgs, null, null, null);
		
		if(cursor.moveToNext())
			blob = cursor.getBlob(0);
		
		cursor.close();
		
		HashSet<Long> participants = (HashSet<Long>) DatabaseHelper.deserialize(blob);
		
		// Never null: a missing room or empty blob gives an empty set.
		return participants==null?new HashSet<Long>():participants;
	}
	
	public static String[] getParticipantNames(long roomKey)
	{
		HashSet<Long> set = getGroupParticipants(roomKey);
		ArrayList<String> list = new ArrayList<String>();
		
		Iterator<Long> iterator = set.iterator();
		while(iterator.hasNext())
		{
			long value = iterator.next();
			String contactId = Contact.getContactId(value);
			// Contacts without an ID are left out.
			if(contactId!=null)
				list.add(contactId);
		}
		
		// Returns null rather than an empty array when no names were found.
		return list.size()==0?null:list.toArray(new String[list.size()]);
	}
	
	public static String getDraftMessage(long roomKey)
	{
		// Empty when the room is missing. A stored NULL draft comes back as null.
		String message = "";
		
		String[] columns = {"draftMessage"};
		String[] whereArgs = {Long.toString(roomKey)};
		
		Cursor cursor = DatabaseHelper.getDatabase().query("ChatRoom", columns, "roomKey=?", whereArgs, null, null, null);
		if(cursor.moveToNext())
			message = cursor.getString(0);
		
		cursor.close();
		
		return message;
	}
}
