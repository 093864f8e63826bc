package com.brariro.intelliim.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.android.ServerConfig;
import com.brariro.intelliim.msgs.MsgConfMessageSendReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ChatMessages {
	/**
	 * Read once when the class loads, so isPhotoUrl keeps using this host even if the server
	 * config changes later.
	 */
	static String serverHost = ServerConfig.getServerHost(MyApplication.getAppContext());
	
	/**
	 * Insert a new message into the database
	 * @param values	The values of the new row
	 * @return	The primary key of the inserted row
	 */
	public static long insertMessage(ContentValues values)
	{
		// Returns -1 when the insert fails. The send methods still build a message ID from that
		// value.
		return DatabaseHelper.getDatabase().insert("ChatMessage", null, values);
	}
	
	/**
	 * Send a picture message (Message + Image data)
	 * @param roomKey	The chat room key
	 * @param contactKey	The contact key of the sender
	 * @param acctId	The account ID used to send the message
	 * @param roomId	The chat room ID
	 * @param data		The raw image data
	 */
	public static void sendPhotoMessage(long roomKey, long contactKey, long acctId, String roomId, byte[] data)
	{
		// The request is filled in while the row is built. Its messageUri needs the row key, so it
		// can only be set after the insert.
		MsgConfMessageSendReq req = new MsgConfMessageSendReq();
		req.accountId = acctId;
		req.roomId = roomId;
		req.message = "Sent a Photo";
		
		ContentValues values = new ContentValues();
		values.put("chatRoomKey", roomKey);
		values.put("message", req.message);
		values.put("date", System.currentTimeMillis() / 1000);
		values.put("contactKey", contactKey);
		values.put("isSystemMsg", false);
		// Every new outgoing row starts at sequence 0. resendMessage only picks up rows still at
		// 0.
		values.put("sequence", 0);
		// The same byte array goes both into the row's image column and into the outgoing request.
		values.put("image", req.imageData = data);
		
		req.fileType = "jpg";
		long rawId = ChatMessages.insertMessage(values);
		
		// The room preview is marked as not new, because the message comes from this device.
		ChatRooms.updateLastMessage(roomKey, (int) (System.currentTimeMillis() / 1000), "Me: " + req.message, false);
		
		MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
		MyApplication.getAppContext().getContentResolver().notifyChange(ChatMessagesProvider.CONTENT_URI, null);
		
		// This format must match what updateMessageByUri parses: prefix, device UUID, "/", row
		// key.
		req.messageUri = "x-coredata:///android/" + MyApplication.getDeviceUuid() + "/" + rawId;
		
		SocketConnection.sendWithId(acctId, req);
	}
	
	/**
	 * Update a message
	 * 
	 * @param messageKey	The primary key of the message
	 * @param values		The new values of the row
	 */
	public static void updateMessage(long messageKey, ContentValues values)
	{
		String[] whereArgs = {Long.toString(messageKey)};
		// Listeners are notified only when a row actually changed.
		if (DatabaseHelper.getDatabase().update("ChatMessage", values, "messageKey=?", whereArgs) > 0)
		{
			MyApplication.getAppContext().getContentResolver().notifyChange(ChatMessagesProvider.CONTENT_URI, null);
		}
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		// Deleting a contact or chat room cascades to its messages. The sequence index serves the
		// lookups and deletes by sequence.
		db.execSQL("create table ChatMessage (messageKey integer primary key autoincrement, date integer, fileName text, isSystemMsg integer default 0, message text, sequence integer, image blob, specialImage blob,"
			+ "contactKey integer not null references Contact(contactKey) on delete cascade, "
			+ "chatRoomKey integer not null references ChatRoom(roomKey) on delete cascade)");
		db.execSQL("create index chatmessage_sequence on ChatMessage(sequence)");
	}
	
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Databases at version 24 or older predate the specialImage column.
		if(oldVersion<=24)
		{
			db.execSQL("alter table ChatMessage add column specialImage blob");
		}
	}
	
	/**
	 * Send a text message (and photo if any)
	 * @param message	The message body
	 * @param roomKey	The room key
	 * @param contactKey	The contact key of the sender
	 * @param acctId	The account ID used to send the message
	 * @param roomId	The ID of the chat room
	 * @param resolver	The content resolver used to read the image
	 * @param imagePath	The URI of the image to be uploaded (nullable)
	 */
	public static void sendTextMessage(String message, long roomKey, long contactKey, long acctId, String roomId, ContentResolver resolver, Uri imagePath)
	{
		MsgConfMessageSendReq req = new MsgConfMessageSendReq();
		req.accountId = acctId;
		req.roomId = roomId;
		req.message = message;
		
		ContentValues values = new ContentValues();
		values.put("chatRoomKey", roomKey);
		values.put("message", message);
		values.put("date", System.currentTimeMillis() / 1000);
		values.put("contactKey", contactKey);
		values.put("isSystemMsg", false);
		values.put("sequence", 0);
		
		if(imagePath!=null)
		{
			try
			{
				InputStream inputStream = resolver.openInputStream(imagePath);

				// First decode with inJustDecodeBounds=true to check dimensions
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This pass only reads the dimensions. The stream is consumed, so it is closed
				// here and reopened for the real decode.
				BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();

			    // Calculate inSampleSize
			    int reqWidth = 700;
			    int reqHeight = 700;
			    int inSampleSize = 1;

			    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
			    // height and width larger than the requested height and width.
			    while ((options.outWidth / inSampleSize / 2) >= reqWidth && (options.outHeight / inSampleSize / 2) >= reqHeight) {
			        inSampleSize *= 2;
			    }
			    
			    // Decode bitmap with inSampleSize set
			    inputStream = resolver.openInputStream(imagePath);
			    // Fresh options, so inJustDecodeBounds from the first pass is no longer set.
			    options = new BitmapFactory.Options();
			    options.inSampleSize = inSampleSize;

			    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			    inputStream.close();
			    
			    // Compress the bitmap to JPEG data for the blob
			    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			    // Quality 25 keeps the stored blob and the upload small.
			    bitmap.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
			    bitmap.recycle();
			    
			    req.imageData = outputStream.toByteArray();
			    outputStream.close();
			    req.fileType = "jpg";
			    
			    // The image is added only after every step succeeded. On any exception the message
			    // is still stored and sent as text alone.
			    values.put("image", req.imageData);
			}
			catch(Exception e)
			{
				
			}
		}
		
		long rawId = ChatMessages.insertMessage(values);
		
		ChatRooms.updateLastMessage(roomKey, (int) (System.currentTimeMillis() / 1000), "Me: " + req.message, false);
		
		MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
		MyApplication.getAppContext().getContentResolver().notifyChange(ChatMessagesProvider.CONTENT_URI, null);
		
		req.messageUri = "x-coredata:///android/" + MyApplication.getDeviceUuid() + "/" + rawId;
		
		SocketConnection.sendWithId(acctId, req);
	}
	
	/**
	 * Check if there is a message with the same sequence number
	 * @param sequence	The sequence number
	 * @return	true if found, otherwise false
	 */
	public static boolean hasMessageInSequence(long sequence)
	{
		String[] columns = {"messageKey"};
		String[] whereArgs = {Long.toString(sequence)};
		
		Cursor cursor = DatabaseHelper.getDatabase().query("ChatMessage", columns, "sequence=?", whereArgs, null, null, null);
		// True as soon as one row matches; the rows are not counted.
		boolean hasMoreTuple = cursor.moveToNext();
		
		cursor.close();
		
		return hasMoreTuple;
	}
	
	public static boolean isPhotoUrl(String message)
	{
		// Only URLs on the configured host under /file/t and ending in .jpg count as photos.
		return message.startsWith("https://" + serverHost + "/file/t") && message.endsWith(".jpg");
	}
	
	/**
	 * Update a message by its URI
	 * 
	 * @param uri A message URI in following format: x-coredata:///android/deviceKey/messageKey
	 * @param values	The new value of the message
	 * @return	true if updated, otherwise false
	 */
	public static boolean updateMessageByUri(String uri, ContentValues values)
	{
		// Only IDs built on this device refer to local rows.
		if(uri.startsWith("x-coredata:///android/") && uri.contains(MyApplication.getDeviceUuid()))
		{
			String[] whereArgs = {uri.substring("x-coredata:///android/".length() + 1 + MyApplication.getDeviceUuid().length())};
			if (DatabaseHelper.getDatabase().update("ChatMessage", values, "messageKey=?", whereArgs) > 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Delete all messages in a specific sequence
	 * @param sequence	The sequence number
	 */
	public static void deleteMessagesBySequence(long sequence)
	{
		String[] whereArgs = {Long.toString(sequence)};
		DatabaseHelper.getDatabase().delete("ChatMessage", "sequence=?", whereArgs);
	}
	
	/**
	 * Resend a failed message
	 * 
	 * @param id	The messageKey of the message 
	 */
	public static void resendMessage(long id)
	{
		String[] columns = {"chatRoomKey", "message", "image"};
		String[] whereArgs = {Long.toString(id)};
		
		// Only rows still at sequence 0 can be resent.
		Cursor cursor = DatabaseHelper.getDatabase().query("ChatMessage", columns, "messageKey=? and sequence=0", whereArgs, null, null, null);
		
		if(cursor.moveToNext())
		{
			MsgConfMessageSendReq req = new MsgConfMessageSendReq();
			long chatRoomKey = cursor.getInt(0);
			req.roomId = ChatRooms.getRoomId(chatRoomKey);
			// getAcctId returns 0 when the room is missing, and the check below then skips the
			// send.
			req.accountId = ChatRooms.getAcctId(chatRoomKey);
			
			if(req.accountId > 0 && req.roomId != null && req.roomId.length() > 0)
			{
				req.messageUri = "x-coredata:///android/" + MyApplication.getDeviceUuid() + "/" + id;
				req.message = cursor.getString(1);
				req.imageData = cursor.getBlob(2);
				// A file type is set only for blobs over 10 bytes. Smaller or missing blobs go out
				// as text.
				if(req.imageData!=null && req.imageData.length > 10)
					req.fileType = "jpg";
				
				SocketConnection.sendWithId(req.accountId, req);
			}
		}
		
		// The cursor is closed whether or not a row was found.
		cursor.close();
	}
}
