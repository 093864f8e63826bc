/*
 * Handles incoming push messages and turns them into account updates, stored chat messages,
 * notifications or in-app alerts. onReceive skips send-error and deleted-messages types and passes
 * the extras to handleGcmMessage, which branches on which keys are present. Chat notifications use
 * the chat room key, cast to int, as their notification ID and carry that key in every intent, so
 * MarkReadActivity and MyReplyActivity can cancel the same notification when the user acts on it.
 * getSoundUri maps a sound name in the message to a bundled sound, shared by both notification
 * builders.
 */
package com.brariro.intelliim.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatMessages;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.msgs.MsgConfMessage;
import com.brariro.intelliim.msgs.MsgConfMessageList;
import com.brariro.intelliim.msgs.MsgConfMessageReadReq;
import com.brariro.intelliim.serial.ServerMessageHandler;
import com.brariro.intelliim.serial.SocketConnection;
import com.brariro.intelliim.auth.LyncUpdateTask;

import java.util.ArrayList;

public class MyBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Null or a name starting with "none" gives null, meaning no sound; names are matched by
	 * prefix, so "bell.wav" picks the bell resource; any other name falls back to the system
	 * default notification sound.
	 */
	public static Uri getSoundUri(Context context, String sound) {
		Uri result = null;
		if (sound != null && !sound.startsWith("none")) {
			if (sound.startsWith("beats")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beats);
			} else if (sound.startsWith("beep")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beep);
			} else if (sound.startsWith("bell")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bell);
			} else if (sound.startsWith("chime")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.chime);
			} else if (sound.startsWith("drop")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.drop);
			} else if (sound.startsWith("echo")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.echo);
			} else if (sound.startsWith("gong")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.gong);
			} else if (sound.startsWith("jazz")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.jazz);
			} else if (sound.startsWith("sonic")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sonic);
			} else if (sound.startsWith("tictac")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.tictac);
			} else if (sound.startsWith("upbeat")) {
				result = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.upbeat);
			} else {
				result = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
			}
		}
		
		return result;
	}

	/**
	 * Opened from a notification's Mark as Read action: it does its work in onResume and finishes
	 * at once, showing no UI.
	 */
	public static class MarkReadActivity extends Activity {
		@Override
		protected void onResume() {
			// Get the data
			long chatRoomKey = this.getIntent().getLongExtra("arg_room_key", 0);
			// A missing or unknown account key leads to an account ID that fails the check below,
			// and then only finish runs.
			long acctId = Account.getAcctId(this.getIntent().getLongExtra("arg_acct_key", 0));
			String roomId = this.getIntent().getStringExtra("arg_room_id");
			if (chatRoomKey > 0 && acctId > 0 && roomId != null) {
				// Mark as Read
				MsgConfMessageReadReq readReq = new MsgConfMessageReadReq();
				readReq.accountId = acctId;
				readReq.roomId = roomId;
				// The largest possible sequence, so no message in the room has a higher number
				// than this read mark.
				readReq.sequence = Long.MAX_VALUE;
				// Retries while sendWithId reports failure: up to 10 tries, 500 ms apart, about 5
				// s at most; the local flag is cleared afterwards whether or not a send succeeded.
				for (int i=0; i<10 && !SocketConnection.sendWithId(readReq.accountId, readReq); i++) 
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}

				ChatRooms.clearNewMessageFlag(chatRoomKey);
				
				// Cancel the notification
				NotificationManager notMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				// The ID matches the one showChatNotification used for this room.
				notMgr.cancel((int)chatRoomKey);
			}
			
			super.onResume();

			// Close the activity
			this.finish();
		}
		
	}

	private void handleGcmMessage(Context context, Bundle extras) {
		// The bundle will contain each key-value pair from the push message data
		String room = extras.getString("room");
		String acctId = extras.getString("acct");
		String message = extras.getString("message");
		String sound = extras.getString("sound");
		String sequence = extras.getString("sequence");
		String timeStr = extras.getString("time");
		String contactId = extras.getString("contactId");
		
		// A "request" key takes priority: it starts an update for the account and nothing is
		// shown.
		String lyncUpdate = extras.getString("request");
		if (lyncUpdate != null && acctId != null) {
			Account acct = Account.findByAcctId(acctId);
			if (acct != null)
				LyncUpdateTask.submit(acct);
		} else if (room != null && acctId != null) {
			// Look up the chatRoomKey
			long acctKey = Account.queryAcctKey(acctId);
			long chatRoomKey = 0;
			if (acctKey != 0) {
				// If the account isn't known locally, chatRoomKey stays 0, and the notification
				// below then uses ID 0.
				chatRoomKey = ChatRooms.createRoom(acctKey, room, true);
			}
			
			String sender = "Intelli IM";
			String body = message;
			
			// Splits "sender: text" at the first colon and skips the colon and the space after it.
			// For "Team: hello", p is 4, so the sender is "Team" and the body is "hello". A
			// leading colon (p == 0), or nothing after ": ", keeps the default sender and the
			// whole message as the body.
			int p = message != null ? message.indexOf(':') : -1;
			if (p > 0 && message.length() > (p + 2)) {
				sender = message.substring(0, p);
				body = message.substring(p + 2);
			}
			
			// The message is stored as if it came from the server, flagged complete, only when all
			// the metadata is present. A parse failure is logged, and the notification is still
			// shown.
			if (sequence != null && timeStr != null && contactId != null && message != null) {
				try {
					// NumberFormatException from these parses, or from the account ID below, is
					// caught and logged, and then the notification is still shown.
					long seq = Long.parseLong(sequence);
					int time = Integer.parseInt(timeStr);
					
					MsgConfMessage msg = new MsgConfMessage();
					msg.senderId = contactId;
					msg.content = body;
					msg.sequence = seq;
					msg.timestamp = time;
					
					MsgConfMessageList msgList = new MsgConfMessageList();
					msgList.accountId = Long.parseLong(acctId);
					msgList.roomId = room;
					// Marked complete and sent as a one-message list through the same handler that
					// processes server messages, so it is stored like any other message.
					msgList.complete = true;
					msgList.messages = new ArrayList<MsgConfMessage>();
					msgList.messages.add(msg);
					
					ServerMessageHandler.handleConfMessageList(msgList, false);
				} catch (Exception ex) {
					Log.w("ex", ex);
				}
			}
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Shorten the texts so that we don't exceed the
				// maximum notification size
				if (message.length() > 150) {
					message = message.substring(0, 150);
				}
				if (body.length() > 120) {
					body = body.substring(0, 120) + "... (open app to read more)";
				}
			}

			// Show it
			showChatNotification(context, chatRoomKey, sender, body, message, sound, room, acctKey, contactId);
		} else {
			// Messages with neither a request nor a room become a notification when the app isn't
			// visible, or else an alert sound and a dialog.
			if (!MyApplication.isAppVisible()) {
				showErrorNotification(context, message, sound);
			} else {
				if (sound != null) {
					MyApplication.playAlertSignal();
				}
				if (message != null)
					MyApplication.showMessageDialog("System Message", message);
			}
		}
	}

	/**
	 * Opened from a notification's Reply action: shows a reply dialog on top of this activity and
	 * sends the typed text to the room named in the intent.
	 */
	public static class MyReplyActivity extends Activity implements DialogInterface.OnClickListener {

		EditText messageInput;
		AlertDialog replyDialog;
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Get the data
				String comment = messageInput.getText().toString();
		        // Empty text leaves the activity open; since Send is disabled while the input is
		        // empty, this is reached only if the button state lags.
		        if (comment.length() > 0) {
					long chatRoomKey = this.getIntent().getLongExtra("arg_room_key", 0);
					String roomId = this.getIntent().getStringExtra("arg_room_id");
					Account acct = Account.findIdsByAcctKey(this.getIntent().getLongExtra("arg_acct_key", 0));
					
					// Missing room data or an account without its own contact key skips the send,
					// but the activity still closes.
					if (chatRoomKey > 0 && roomId != null && acct != null && acct.myContactKey > 0) {
			            // Save and Send the reply
						ChatMessages.sendTextMessage(comment, chatRoomKey, acct.myContactKey, acct.acctId, roomId, null, null);
						
						// Cancel the notification
						NotificationManager notMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
						notMgr.cancel((int)chatRoomKey);
					}

		            // Close the activity
		            this.finish();
		        }
			} else {
				// Close the activity
				this.finish();
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			this.setTheme(R.style.AppTheme);

			this.messageInput = new EditText(this);
			messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

			// Manually set up the dialog
	        this.replyDialog = new AlertDialog.Builder(this)
					        	.setTitle("Reply")
					        	.setIcon(R.drawable.app_icon)
					        	.setMessage(this.getIntent().getStringExtra("arg_message"))
					        	.setPositiveButton("Send", this)
					        	.setNegativeButton("Cancel", this)
					        	.setCancelable(false)
					        	.setView(messageInput)
					        	.create()
					        	;
	        // Opens the soft keyboard together with the dialog, so the user can type at once.
	        this.replyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	        this.replyDialog.show();
	        this.messageInput.requestFocus();
	        // The button exists only after show(), so it is disabled here rather than on the
	        // builder.
	        this.replyDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			// Only enable Send when there is text
			this.messageInput.addTextChangedListener(new TextWatcher() {
		        @Override
		        public void afterTextChanged(Editable s) {
		        	MyReplyActivity.this.replyDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().length() > 0);
		        }

		        @Override
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		        }
				
		        @Override
		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        }
		    });
			
			// And cancel the notification
			NotificationManager notMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is cancelled as soon as the reply screen opens, using the same
			// room-key ID.
			notMgr.cancel((int)this.getIntent().getLongExtra("arg_room_key", 0));
		}

		@Override
		protected void onResume() {
			super.onResume();
		}
		
	}
	
	@SuppressLint("NewApi") 
	public static void showChatNotification(Context context, long chatRoomKey, String title, String message, String fullText, String sound, String roomId, long acctKey, String contactId) {

		// Create a pending intent with the ConversationListActivity that we want to open when the user clicks on it
		Intent nextIntent = new Intent(context, ConversationListActivity.class);
		// Distinguish it from any other existing pending intents
		nextIntent.setAction("open.chatroom."+Long.toString(chatRoomKey));
		// The ConversationListActivity receives the room key under a different extra name than the
		// reply and mark-read activities use.
		nextIntent.putExtra("arg_chat_room_key", chatRoomKey);

		// Set up the initial notification
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(fullText)
				.setSmallIcon(R.drawable.notification_icon) // small icon for status bar
				.setContentIntent(PendingIntent.getActivity(
						context, 0, 
						nextIntent, 
						0))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				;

		// With no sound name given, the notification makes no sound, vibration or light.
		if (sound != null) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				// In vibrate mode this gives one 300 ms buzz with no delay; in normal mode the
				// named sound plays; in silent mode only the lights are set.
				notificationBuilder.setVibrate(new long[]{0, 300});
			} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				Uri snd = getSoundUri(context, sound);
				if (snd != null)
					notificationBuilder.setSound(snd);
			}
			// LED light pattern; the sound set above is the alert, none for a "none" name
			notificationBuilder
				.setLights(Color.WHITE, 1000, 2000);
		}
		
		// Without a contact ID no large icon is set; with one, the contact's image is used, or the
		// app icon if there is no image or it won't decode.
		if (contactId != null) {
			byte[] contactImg = Contact.getImage(acctKey, contactId);
			Bitmap bitmap = contactImg == null ? null : BitmapFactory.decodeByteArray(contactImg, 0, contactImg.length);
			if (bitmap == null) {
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
			} else {
				notificationBuilder.setLargeIcon(bitmap);
			}
		}
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Intent intent;
	
			// Add a reply option
			intent = new Intent(context, MyReplyActivity.class);
			// Each room's action string differs, so the PendingIntents of different rooms are kept
			// apart instead of being merged.
			intent.setAction("open.chatroom."+Long.toString(chatRoomKey));
			intent.putExtra("arg_room_key", chatRoomKey);
			intent.putExtra("arg_room_id", roomId);
			intent.putExtra("arg_acct_key", acctKey);
			intent.putExtra("arg_message", fullText);

			// FLAG_UPDATE_CURRENT makes the stored intent carry the latest message text when a
			// room's notification is posted again.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			notificationBuilder.addAction(R.drawable.social_reply_light, "Reply", PendingIntent.getActivity(
					context, 0, 
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
			
			// Add a mark as read option
			intent = new Intent(context, MarkReadActivity.class);
			// Same action as the reply intent, but it targets a different activity, so the two
			// PendingIntents stay separate.
			intent.setAction("open.chatroom."+Long.toString(chatRoomKey));
			intent.putExtra("arg_room_key", chatRoomKey);
			intent.putExtra("arg_room_id", roomId);
			intent.putExtra("arg_acct_key", acctKey);
			notificationBuilder.addAction(R.drawable.navigation_accept_light, "Mark as Read", PendingIntent.getActivity(
					context, 0,
					intent, 
					0));
		}
		
		Notification notice;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notice = notificationBuilder.build();
		} else {
			notice = notificationBuilder.getNotification();
		}
		// Auto-cancel removes the notification when it is tapped.
		notice.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int)chatRoomKey, notice);
	}

	@SuppressLint("NewApi") 
	public static void showErrorNotification(Context context, String message, String sound) {

		// Create a pending intent with the AccountSettingsActivity that we want to open when the user clicks on it
		Intent nextIntent = new Intent(context, AccountSettingsActivity.class);
		// Distinguish it from any other existing pending intents
		nextIntent.setAction("open.error."+System.currentTimeMillis());
		nextIntent.putExtra("args_error_message", message);

		// Set up the initial notification
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setContentTitle("Intelli IM")
				.setContentText(message)
				.setTicker(message)
				.setSmallIcon(R.drawable.notification_icon) // small icon for status bar
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
				.setContentIntent(PendingIntent.getActivity(
						context, 0, 
						nextIntent, 
						0))
				;

		if (sound != null) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				notificationBuilder.setVibrate(new long[]{0, 300});
			} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				Uri snd = getSoundUri(context, sound);
				if (snd != null)
					notificationBuilder.setSound(snd);
			}
			// LED light pattern; the sound set above is the alert, none for a "none" name
			notificationBuilder
				.setLights(Color.WHITE, 1000, 2000);
		}
		
		Notification notice;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notice = notificationBuilder.build();
		} else {
			notice = notificationBuilder.getNotification();
		}
		notice.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notice);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Gets the message type from the intent.
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context); 
		String messageType = gcm.getMessageType(intent);
		
		// Any message type other than these two, including an unrecognized one, is handled as
		// data.
		if (!"send_error".equals(messageType) && !"deleted_messages".equals(messageType)) {
			handleGcmMessage(context, intent.getExtras());
		}

		// Reports success to the sender of an ordered broadcast; this runs for the skipped types
		// too.
		setResultCode(Activity.RESULT_OK);
	}

}
