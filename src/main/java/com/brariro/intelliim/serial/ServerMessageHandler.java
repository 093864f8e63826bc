/*
 * Translates between the local account, contact and chat-room database and the server's protocol
 * messages. Outgoing requests are built from Account fields and sent through SocketConnection.
 * Incoming messages arrive at dispatch, which picks a handler by runtime type. Each handler first
 * maps the server's accountId to a local acctKey, and drops the message when that key is 0. It
 * then writes rows through the Account, Contact and ChatRooms helpers and calls notifyChange on
 * the provider URIs so observers reload. The update sequence numbers the handlers store are the
 * ones buildAccountAuthList reports back on the next connection.
 */
package com.brariro.intelliim.serial;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.brariro.intelliim.android.AppForegroundReceiver;
import com.brariro.intelliim.android.ChatRoomFragment;
import com.brariro.intelliim.android.ContactImageDownloader;
import com.brariro.intelliim.android.ConversationListActivity;
import com.brariro.intelliim.android.DirectorySearchActivity;
import com.brariro.intelliim.android.GTalkLoginActivity;
import com.brariro.intelliim.android.GcmRegistrationTask;
import com.brariro.intelliim.android.IabActivity;
import com.brariro.intelliim.android.JoinLyncConfActivity;
import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.auth.LyncUpdateTask;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.AccountDevice;
import com.brariro.intelliim.db.ChatMessages;
import com.brariro.intelliim.db.ChatMessagesProvider;
import com.brariro.intelliim.db.ChatRoomProvider;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.ContactGroups;
import com.brariro.intelliim.db.ContactProvider;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.db.GroupName;
import com.brariro.intelliim.db.PresenceStatus;
import com.brariro.intelliim.db.StatusSchedule;
import com.brariro.intelliim.msgs.MsgAccountAuth;
import com.brariro.intelliim.msgs.MsgAccountAuthList;
import com.brariro.intelliim.msgs.MsgAccountConfigUpdReq;
import com.brariro.intelliim.msgs.MsgAccountConfigUpdate;
import com.brariro.intelliim.msgs.MsgAccountDeviceInfo;
import com.brariro.intelliim.msgs.MsgAccountErrorMsg;
import com.brariro.intelliim.msgs.MsgAddAccountReq;
import com.brariro.intelliim.msgs.MsgAddAccountResp;
import com.brariro.intelliim.msgs.MsgApnsTokenUpdate;
import com.brariro.intelliim.msgs.MsgConfComposingState;
import com.brariro.intelliim.msgs.MsgConfJoinResp;
import com.brariro.intelliim.msgs.MsgConfMessage;
import com.brariro.intelliim.msgs.MsgConfMessageList;
import com.brariro.intelliim.msgs.MsgConfMessageReadReq;
import com.brariro.intelliim.msgs.MsgConfMessageSendReq;
import com.brariro.intelliim.msgs.MsgConfMessageSendResp;
import com.brariro.intelliim.msgs.MsgConfNotActiveResp;
import com.brariro.intelliim.msgs.MsgConfState;
import com.brariro.intelliim.msgs.MsgContactInfo;
import com.brariro.intelliim.msgs.MsgContactList;
import com.brariro.intelliim.msgs.MsgContactStatus;
import com.brariro.intelliim.msgs.MsgGoogleOauth2Resp;
import com.brariro.intelliim.msgs.MsgLyncServerReq;
import com.brariro.intelliim.msgs.MsgLyncServerResp;
import com.brariro.intelliim.msgs.MsgSearchContactsResp;
import com.brariro.intelliim.msgs.MsgServerFlags;
import com.brariro.intelliim.msgs.MsgStatusScheduleInfo;
import com.brariro.intelliim.msgs.MsgStatusScheduleInfoUpdReq;
import com.brariro.intelliim.msgs.MsgSubscriptionReceiptResponse;
import com.brariro.intelliim.msgs.MsgSubscriptionStatus;
import com.brariro.intelliim.msgs.MsgUpdateAccountReq;
import com.brariro.intelliim.msgs.MsgUpdateAccountResp;

import java.util.ArrayList;
import java.util.HashSet;

public class ServerMessageHandler
{
	/**
	 * The acctKey is sent as a decimal string and comes back in MsgAddAccountResp.acctKey.
	 * handleAddAccountResp uses it to find this local row even before the server has assigned an
	 * accountId.
	 */
	public static MsgAddAccountReq createAddAccountReq(final Account account) {

		MsgAddAccountReq msg = new MsgAddAccountReq();
		msg.manufacturer = Build.MANUFACTURER;
		msg.model = Build.MODEL;
		msg.appVersion = "android:" + MyApplication.getAppVersion();
		msg.deviceUuid = MyApplication.getDeviceUuid();
		msg.acctType = account.acctType;
		msg.userid = account.userid;
		msg.password = account.getPassword();
		// A null typeData leaves the message field at its default rather than writing null.
		if (account.typeData != null)
			msg.typeData = account.typeData;
		msg.acctKey = Long.toString(account.acctKey);
		return msg;
	}

	/**
	 * The returned list always starts with the auth-list command, even when no account qualifies.
	 * Accounts that already hold a cookie are re-authenticated with it, together with their four
	 * stored update sequences. Accounts with no cookie but a password follow as separate requests.
	 * Accounts with neither contribute nothing.
	 */
	public static ArrayList<Streamable> buildAccountAuthList() {

		MsgAccountAuthList cmd = new MsgAccountAuthList();
		cmd.appName = "Intelli IM";
		cmd.appVersion = "android:" + MyApplication.getAppVersion();
		cmd.deviceUuid = MyApplication.getDeviceUuid();
		ArrayList<Account> accountsList = Account.listAccounts(false);
		cmd.auths = new ArrayList<MsgAccountAuth>();
		for (Account a : accountsList) {
			if (a.cookie != null) {
				MsgAccountAuth auth = new MsgAccountAuth();
				auth.acctType = a.acctType;
				auth.accountId = a.acctId;
				auth.cookie = a.cookie;
				auth.userid = a.userid;
				auth.updSequenceConfig = a.updSequenceConfig;
				auth.updSequenceContacts = a.updSequenceContacts;
				auth.updSequenceMessages = a.updSequenceMessages;
				auth.updSequenceStatus = a.updSequenceStatus;
				cmd.auths.add(auth);
			}
		}
		cmd.manufacturer = Build.MANUFACTURER;
		cmd.model = Build.MODEL;
		cmd.osVersion = Build.VERSION.RELEASE;
		cmd.pushToken = GcmRegistrationTask.loadToken();
		// The same stored version feeds two places: the inverted field and the gate on the
		// server-lookup request below. For example, a version of 3 is sent as ~3 = -4.
		int version = MyApplication.getServerVersion();
		// the server version is sent bit-inverted
		cmd.invertedVersion = ~version;

		// Order matters here: the auth list goes first, then one request per account that still
		// needs registering.
		ArrayList<Streamable> cmdList = new ArrayList<Streamable>();
		cmdList.add(cmd);

		// On KitKat or later, and once a positive server version is known, accounts of type "lync"
		// send a MsgLyncServerReq first. Its answer is handled by handleLyncServerResp. Every
		// other account, and every account on a server version of 0, sends a direct add-account
		// request.
		for (Account a : accountsList) {
			if (a.cookie == null && a.getPassword() != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && version > 0 && a.acctType.equals("lync"))
					cmdList.add(new MsgLyncServerReq(a.acctId, a.userid, a.typeData));
				else
					cmdList.add(createAddAccountReq(a));
			}
		}
		return cmdList;
	}

	/**
	 * Replaces the stored device and schedule lists wholesale, serialized as blobs, and overwrites
	 * the sound and timeout settings. It stores the message revision as updSequenceConfig, which
	 * the next auth list reports back. msg.subscription is passed on and dereferenced there, so it
	 * must not be null.
	 */
	private static void handleAccountConfigUpdate(final MsgAccountConfigUpdate msg) {

		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		ContentValues update = new ContentValues();
		// A null or empty device list clears the column rather than keeping the old list; the
		// schedule list below is handled the same way.
		if (msg.devices == null || msg.devices.size() == 0)
			update.put("deviceList", (byte[])null);
		else {
			ArrayList<AccountDevice> deviceList = new ArrayList<AccountDevice>(msg.devices.size());
			for (MsgAccountDeviceInfo c : msg.devices)
				deviceList.add(new AccountDevice(c));
			update.put("deviceList", DatabaseHelper.serialize(deviceList));
		}
		if (msg.schedules == null || msg.schedules.size() == 0)
			update.put("statusList", (byte[])null);
		else {
			ArrayList<StatusSchedule> schedList = new ArrayList<StatusSchedule>(msg.schedules.size());
			for (MsgStatusScheduleInfo c : msg.schedules)
				schedList.add(new StatusSchedule(c));
			update.put("statusList", DatabaseHelper.serialize(schedList));
		}
		update.put("soundCal", msg.soundCal);
		update.put("soundMsg", msg.soundMsg);
		update.put("timeoutAway", msg.timeoutAway);
		update.put("timeoutInactive", msg.timeoutInactive);
		update.put("soundMask", msg.soundMask);
		// A null typeData leaves the stored typeData unchanged.
		if (msg.typeData != null)
			update.put("typeData", msg.typeData);
		update.put("updSequenceConfig", msg.revision);
		Account.updateAccount(update, acctKey);
		handleSubscriptionStatus(msg.subscription);
	}

	/**
	 * msg.errorMessage must not be null, because startsWith is called on it. Errors starting with
	 * "Account Error:" delete the local account entirely. Any other error is stored on the
	 * account, resets the presence of its contacts, refreshes contact observers and is shown to
	 * the user. handleLyncServerResp also calls this with a message it builds itself.
	 */
	public static void handleAccountErrorMsg(final MsgAccountErrorMsg msg) {

		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		if (msg.errorMessage.startsWith("Account Error:"))
			Account.deleteByKey(acctKey);
		else {
			ContentValues vals = new ContentValues();
			vals.put("errorMsg", msg.errorMessage);
			Account.updateAccount(vals, acctKey);
			ContactProvider.resetStatus(acctKey);
			MyApplication.getAppContext().getContentResolver().notifyChange(ContactProvider.contentUri, null);
			MyApplication.showAccountStatus(msg.accountId, acctKey, msg.errorMessage);
		}
	}

	/**
	 * Two rows are looked up: one by the server accountId and one by the acctKey echoed from
	 * createAddAccountReq. If the echoed row no longer exists, the response is ignored. For
	 * example, if accountId maps to key 5 and the echoed acctKey is 9, row 9 is deleted and the
	 * update goes to row 5.
	 */
	private static void handleAddAccountResp(final MsgAddAccountResp msg) {

		long acctKey = Account.findAcctKey(msg.accountId);
		Account account = (acctKey == 0) ? null : Account.findByAcctKey(acctKey);
		Account acct = Account.queryByAcctKey(msg.acctKey);
		if (acct == null)
			return;

		// The row found by accountId takes precedence over the one found by acctKey.
		if (account == null)
			account = acct;
		else if (acct.acctKey != account.acctKey)
			Account.deleteByKey(acct.acctKey);	// acct is a duplicate account with a different acctKey
		ContentValues update = new ContentValues();
		update.put("errorMsg", msg.errorMessage);
		// acctId and cookie are stored only when a cookie is present. errorMsg is always
		// overwritten with errorMessage, including with null.
		if (msg.cookie != null) {
			update.put("acctId", msg.accountId);
			update.put("cookie", msg.cookie);
		}
		// The update targets the surviving row, never a deleted duplicate.
		Account.updateAccount(update, account.acctKey);
		MyApplication.getAppContext().getContentResolver().notifyChange(ContactProvider.contentUri, null);
		// A missing cookie means registration did not succeed, so the error text is surfaced
		// instead.
		if (msg.cookie == null)
			MyApplication.showAccountStatus(msg.accountId, account.acctKey, msg.errorMessage);
	}

	private static void handleApnsTokenUpdate(final MsgApnsTokenUpdate msg) {

		GcmRegistrationTask.saveToken(msg);
	}

	private static void handleConfComposingState(final MsgConfComposingState msg) {

		ChatRoomFragment.onComposingState(msg);
	}

	/**
	 * On success the room is created or looked up, and the conversation screen is opened over
	 * whichever activity is in the foreground.
	 */
	private static void handleConfJoinResp(final MsgConfJoinResp msg) {

		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		// A non-null errorMessage is shown as the join error and no room is created.
		if (msg.errorMessage != null)
			MyApplication.showMessageDialog("Error with Join Conference", msg.errorMessage);
		else {
			long roomKey = ChatRooms.createRoom(acctKey, msg.roomId, true);
			// With no foreground activity, the room still exists but nothing is opened.
			final Activity activity = AppForegroundReceiver.currentActivity;
			if (activity != null) {
				final Intent intent = new Intent(activity, ConversationListActivity.class);
				// The room key goes into the action string, so each room gets a distinct action.
				// It also goes into the extra that ConversationListActivity reads.
				intent.setAction("open.chatroom." + Long.toString(roomKey));
				intent.putExtra("arg_chat_room_key", roomKey);
				// Starting the activity and finishing the current one are both posted to the
				// activity's UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.startActivity(intent);
						// Only the join screen is closed; any other foreground activity stays on
						// the back stack.
						if (activity instanceof JoinLyncConfActivity)
							activity.finish();
					}
				});
			}
		}
	}

	/**
	 * Applies a batch of messages for one room. Listed deletions are removed first, then each
	 * message whose sequence is not yet stored is inserted. Along the way it tracks the newest
	 * non-system message for the room preview and, in conference rooms, the three most recent
	 * distinct other senders for the room title. dispatch always passes notify=true; with false,
	 * no sequence is stored and no notification is raised.
	 */
	public static void handleConfMessageList(final MsgConfMessageList msg, boolean notify) {

		// Here accountId is numeric, so it is converted to a string for the lookup.
		Account acct = Account.findByAcctId(Long.toString(msg.accountId));
		if (acct == null)
			return;
		long roomKey = ChatRooms.createRoom(acct.acctKey, msg.roomId, false);
		long senderKey = 0;
		long lastConfSender = 0;
		long secondLastSender = 0;
		long thirdLastSender = 0;
		boolean isConf = msg.roomId.startsWith("conf:");

		// Because deletions run before inserts, a sequence listed in both deletedSequences and
		// messages ends up stored.
		if (msg.deletedSequences != null)
			for (Long sequence : msg.deletedSequences)
				ChatMessages.deleteMessagesBySequence(sequence);
		String body = null;
		String recvSender = null;
		int recvDate = 0;
		long receiveSequence = 0;
		// msg.messages must not be null; msg.roomId is dereferenced above as well.
		for (MsgConfMessage m : msg.messages) {
			// Messages already stored by sequence are skipped completely. They affect neither the
			// preview, the sender order nor receiveSequence.
			if (!ChatMessages.hasMessageInSequence(m.sequence)) {
				senderKey = Contact.getOrCreateContact(acct.acctKey, m.senderId, false, null);
				ContentValues values = new ContentValues();
				values.put("contactKey", senderKey);
				values.put("chatRoomKey", roomKey);
				values.put("message", m.content);
				values.put("date", m.timestamp);
				values.put("isSystemMsg", m.isSystemMsg);
				values.put("sequence", m.sequence);
				DatabaseHelper.getDatabase().insert("ChatMessage", null, values);
				if (!m.isSystemMsg) {
					body = m.content;
					recvDate = m.timestamp;
					recvSender = m.senderId;
				}
				// Keeps a recency list of other senders with no duplicates, newest first. For
				// senders arriving in the order A, B, A, C, the list goes A; then B,A; then A,B;
				// then C,A,B. The user's own messages never enter it.
				if (isConf && senderKey != acct.myContactKey) {
					if (lastConfSender == senderKey) {
						// Ignore Repeated Sender
					} else if (secondLastSender == senderKey) {
						secondLastSender = lastConfSender;
						lastConfSender = senderKey;
					} else {
						thirdLastSender = secondLastSender;
						secondLastSender = lastConfSender;
						lastConfSender = senderKey;
					}
				}
				// receiveSequence is the highest newly inserted sequence, and stays 0 when nothing
				// new arrived.
				if (m.sequence > receiveSequence)
					receiveSequence = m.sequence;
			}
		}
		if (isConf) {
			HashSet<Long> participantKeys = null;
			// When participants are present, the room's participant set is replaced by the
			// contacts for the map's keys, creating missing contacts as needed.
			if (msg.participants != null) {
				participantKeys = new HashSet<Long>();
				for (String email : msg.participants.keySet()) {
					long key = Contact.getOrCreateContact(acct.acctKey, email, false, msg.participants.get(email));
					participantKeys.add(key);
				}
				ChatRooms.updateGroupParticipants(roomKey, participantKeys);
			}
			// The title is rebuilt only when this batch contained a new conference message from
			// someone other than the user.
			if (lastConfSender != 0) {
				ChatRooms room = ChatRooms.getRoom(roomKey);
				// Empty recency slots are filled from the room's stored contacts, skipping any
				// already used. For example, with new sender B and stored contacts (A,B,C), the
				// result is B,A,C.
				if (secondLastSender == 0) {
					if (lastConfSender != room.contact1)
						secondLastSender = room.contact1;
					else
						secondLastSender = room.contact2;
				}
				if (thirdLastSender == 0) {
					if (lastConfSender != room.contact1 && secondLastSender != room.contact1)
						thirdLastSender = room.contact1;
					else if (lastConfSender != room.contact2 && secondLastSender != room.contact2)
						thirdLastSender = room.contact2;
					else
						thirdLastSender = room.contact3;
				}
				// Without participants in the message, the count falls back to the stored
				// participant set.
				if (participantKeys == null)
					participantKeys = room.groupParticipants;
				// The room is rewritten only when the three-sender order differs from what is
				// stored.
				if (lastConfSender != room.contact1 || secondLastSender != room.contact2 || thirdLastSender != room.contact3) {
					String name = Contact.getNameByKey(lastConfSender);
					String name2 = null;
					if (secondLastSender != 0)
						name2 = Contact.getNameByKey(secondLastSender);
					String name3 = null;
					if (thirdLastSender != 0)
						name3 = Contact.getNameByKey(thirdLastSender);
					int senderCount = 1;
					if (name2 != null) {
						name += ", " + name2;
						senderCount = 2;
					}
					if (name3 != null) {
						name += ", " + name3;
						senderCount++;
					}
					// The count is participants minus the names shown. With 5 participants and 3
					// names this gives "+2 others"; with 4 it gives "+1 other"; with 3 or fewer
					// nothing is added.
					int contactCount = (participantKeys == null ? 0 : participantKeys.size()) - senderCount;
					if (contactCount == 1)
						name += ", +1 other";
					else if (contactCount > 1)
						name += ", +" + contactCount + " others";

					ChatRooms.updateRoomContacts(roomKey, name, lastConfSender, secondLastSender, thirdLastSender);
					ChatRoomFragment.setRoomTitle(roomKey, name);
				}
			}
		}
		// The preview uses the last new non-system message. A photo URL becomes "Sent a Photo",
		// and the user's own text gets a "Me: " prefix. msg.complete is passed on with it.
		if (body != null) {
			if (ChatMessages.isPhotoUrl(body))
				body = "Sent a Photo";
			Contact contact = Contact.getContactKeyAndName(acct.acctKey, recvSender);
			if (contact != null && acct.myContactKey == contact.contactKey)
				body = "Me: " + body;
			ChatRooms.updateLastMessage(roomKey, recvDate, body, msg.complete);
		}

		if (notify) {
			Account.updateMessagesSequence(acct.acctKey, receiveSequence);
			// senderKey belongs to the last newly inserted message, which may be a system one. No
			// notification is raised for an incomplete list or for one's own message.
			if (msg.complete && senderKey != 0 && senderKey != acct.myContactKey)
				ChatRoomFragment.notifyNewMessage(acct.acctKey, roomKey, senderKey, body, msg.roomId);
		}
		// Both providers are notified on every call, even when nothing was inserted.
		MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
		MyApplication.getAppContext().getContentResolver().notifyChange(ChatMessagesProvider.CONTENT_URI, null);
	}

	private static void handleConfMessageReadReq(final MsgConfMessageReadReq msg) {

		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		long roomKey = ChatRooms.findRoomKey(acctKey, msg.roomId);
		if (roomKey == 0)
			return;
		// markAsRead returns the number of rows changed. Observers are notified only when that
		// number is positive, and the message URI is narrowed to this room's key.
		if (ChatRooms.markAsRead(roomKey) > 0) {
			MyApplication.getAppContext().getContentResolver().notifyChange(Uri.withAppendedPath(ChatMessagesProvider.CONTENT_URI, Long.toString(roomKey)), null);
			MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
		}
	}

	/**
	 * Confirms a sent message. The locally pending row named by messageUri receives the server's
	 * sequence and date. When no row matches, the message is inserted as the user's own and the
	 * room preview is updated. The message sequence is stored in either case.
	 */
	private static void handleConfMessageSendResp(final MsgConfMessageSendResp msg) {

		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		long roomKey = ChatRooms.createRoom(acctKey, msg.roomId, false);

		ContentValues values = new ContentValues();
		values.put("sequence", msg.sequence);
		values.put("date", msg.date);
		// Only photo messages have their stored content replaced by the server's value on update.
		if (ChatMessages.isPhotoUrl(msg.message))
			values.put("message", msg.message);
		if (!ChatMessages.updateMessageByUri(msg.messageUri, values)) {
			values.put("contactKey", Account.getMyContactKey(acctKey));
			values.put("message", msg.message);
			values.put("chatRoomKey", roomKey);
			ChatMessages.insertMessage(values);
			ChatRooms.updateLastMessage(roomKey, msg.date, "Me: " + (ChatMessages.isPhotoUrl(msg.message) ? "Sent a Photo" : msg.message), false);
			MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
		}
		MyApplication.getAppContext().getContentResolver().notifyChange(ChatMessagesProvider.CONTENT_URI, null);
		Account.updateMessagesSequence(acctKey, msg.sequence);
	}

	private static void handleConfNotActiveResp(final MsgConfNotActiveResp msg) {

		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		long roomKey = ChatRooms.findRoomKey(acctKey, msg.roomId);
		// roomKey is 0 when the room is unknown. If no participant names come back, the message is
		// not resent.
		String[] rcptList = ChatRooms.getParticipantNames(roomKey);
		if (rcptList != null && rcptList.length > 0) {
			// The original message is resent with an explicit recipient list taken from the stored
			// participants.
			MsgConfMessageSendReq cmd = new MsgConfMessageSendReq();
			cmd.messageUri = msg.messageUri;
			cmd.accountId = msg.accountId;
			cmd.roomId = msg.roomId;
			cmd.message = msg.message;
			cmd.recipients = rcptList;
			SocketConnection.sendWithId(cmd.accountId, cmd);
		}
	}

	private static void handleConfState(final MsgConfState msg) {

		ChatRoomFragment.onConfState(msg);
	}

	private static void handleContactList(final MsgContactList msg) {

		// Contacts are applied before statuses. A status for a contact in the same list then
		// updates the full row just written, instead of inserting a minimal row of its own.
		updateContacts(msg);
		updateContactStatuses(msg);
		MyApplication.getAppContext().getContentResolver().notifyChange(ContactProvider.contentUri, null);
		MyApplication.getAppContext().getContentResolver().notifyChange(ChatRoomProvider.CONTENT_URI, null);
	}

	private static void handleGoogleOauth2Resp(final MsgGoogleOauth2Resp msg) {

		GTalkLoginActivity.deliverResponse(msg);
	}

	/**
	 * Handles three cases. With no matching local account, a server that was found is broadcast
	 * locally. With an account but no server, the account gets an error that does not carry the
	 * "Account Error:" prefix, so the account is kept. Otherwise the authentication endpoints are
	 * stored and the server part of typeData is replaced.
	 */
	private static void handleLyncServerResp(final MsgLyncServerResp msg) {

		Account acct = Account.findByTypeAndUser("lync", msg.userid);
		if (acct == null) {
			if (msg.server != null) {
				Intent intent = new Intent("NotifLyncServerResp");
				intent.putExtra("userid", msg.userid);
				intent.putExtra("server", msg.server);
				LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
			}
			return;
		} else if (msg.server == null) {
			handleAccountErrorMsg(new MsgAccountErrorMsg(acct.acctId, "Server name is not correct. Please use the help page to determine your server, and fix the server:port in account settings."));
			return;
		}
		ContentValues values = new ContentValues();
		// Each put also assigns the acct field. The in-memory account passed to reportError or
		// LyncUpdateTask.submit below therefore carries the new values.
		values.put("supportsNtlm", (acct.supportsNtlm = msg.supportsNtlm)? 1 : 0);
		values.put("certProvSvcWebTkt", acct.certProvSvcWebTkt = msg.certProvSvcWebTkt);
		values.put("webTktSvcFed", acct.webTktSvcFed = msg.webTktSvcFed);
		values.put("stsAuthURL", acct.stsAuthURL = msg.stsAuthURL);
		values.put("webTktSvcWin", acct.webTktSvcWin = msg.webTktSvcWin);
		if (msg.deviceUuid != null)
			values.put("deviceUuid", acct.deviceUuid = msg.deviceUuid);

		// typeData holds the server before the first ';'. For example, "old.example.com:443;rest"
		// with server "new.example.com:443" becomes "new.example.com:443;rest". A null typeData,
		// or one without ';', becomes "new.example.com:443;" with oldDomain "".
		int endPos = acct.typeData == null ? -1 : acct.typeData.indexOf(';');
		String oldDomain = endPos < 0 ? "" : acct.typeData.substring(0, endPos);

		if (endPos < 0)
			acct.typeData = msg.server + ';';
		else
			acct.typeData = msg.server + acct.typeData.substring(acct.typeData.indexOf(';'));
		values.put("typeData", acct.typeData);
		Account.updateAccount(values, acct.acctKey);

		// An error is reported only when all three checks fail to match. The new server does not
		// end in ".lync.com:443", its host differs case-insensitively from the old one, and it
		// does not contain the userid's domain from LyncUpdateTask.getDomain. With no previous
		// server, oldDomain is "", so the host check always counts as different.
		if (!msg.server.endsWith(".lync.com:443") &&
				!oldDomain.split(":")[0].equalsIgnoreCase(msg.server.split(":")[0]) &&
				!msg.server.contains("." + LyncUpdateTask.getDomain(msg.userid) + ":"))
			acct.reportError("The Lync Server has been updated. Please check it, and update your Password to use the new Server.");
		else
			LyncUpdateTask.submit(acct);
	}

	private static void handleServerFlags(final MsgServerFlags msg) {

		// The stored version is read back by buildAccountAuthList, both to choose the server
		// lookup and to fill the inverted field.
		MyApplication.setServerVersion(msg.serverVersion);
	}

	private static void handleSubscriptionStatus(final MsgSubscriptionStatus msg)
	{
		// subscriptionId is looked up as an account id, so unmatched subscriptions are dropped.
		long acctKey = Account.findAcctKey(msg.subscriptionId);
		if (acctKey == 0)
			return;
		ContentValues vals = new ContentValues();
		vals.put("subStatus", msg.state);
		// The expiry is stored in whole seconds; for example, a Date of 1,699 ms becomes 1.
		vals.put("subExpiryDate", msg.expiresAt.getTime() / 1000);
		vals.put("subDescription", msg.eventType);
		vals.put("subProductIdentifiers", DatabaseHelper.serialize(msg.properties));
		vals.put("payPalURL", msg.reason);
		// A negative state also marks the account with a fixed error text. A non-negative state
		// leaves errorMsg untouched.
		if (msg.state < 0)
			vals.put("errorMsg", "Lite Service");
		Account.updateAccount(vals, acctKey);
	}

	private static void handleUpdateAccountResp(final MsgUpdateAccountResp msg)
	{
		// Like handleAddAccountResp but without duplicate handling. errorMsg is always
		// overwritten, even with null, while the stored cookie is kept when none is sent.
		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		ContentValues vals = new ContentValues();
		vals.put("errorMsg", msg.errorMessage);
		if (msg.cookie != null)
			vals.put("cookie", msg.cookie);
		Account.updateAccount(vals, acctKey);
		MyApplication.getAppContext().getContentResolver().notifyChange(ContactProvider.contentUri, null);
		if (msg.cookie == null)
			MyApplication.showAccountStatus(msg.accountId, acctKey, msg.errorMessage);
	}

	/**
	 * The instanceof tests run in sequence, so the first matching type wins. An object matching no
	 * type is ignored without error.
	 */
	public static void dispatch(final Object cmd) {

		if (cmd instanceof MsgConfComposingState)
			handleConfComposingState((MsgConfComposingState)cmd);
		else if(cmd instanceof MsgConfMessageList)
			handleConfMessageList((MsgConfMessageList)cmd, true);
		else if(cmd instanceof MsgConfMessageSendResp)
			handleConfMessageSendResp((MsgConfMessageSendResp)cmd);
		else if(cmd instanceof MsgConfMessageReadReq)
			handleConfMessageReadReq((MsgConfMessageReadReq)cmd);
		else if(cmd instanceof MsgContactList)
			handleContactList((MsgContactList)cmd);
		else if(cmd instanceof MsgAddAccountResp)
			handleAddAccountResp((MsgAddAccountResp)cmd);
		else if(cmd instanceof MsgAccountConfigUpdate)
			handleAccountConfigUpdate((MsgAccountConfigUpdate)cmd);
		else if(cmd instanceof MsgGoogleOauth2Resp)
			handleGoogleOauth2Resp((MsgGoogleOauth2Resp)cmd);
		else if(cmd instanceof MsgApnsTokenUpdate)
			handleApnsTokenUpdate((MsgApnsTokenUpdate)cmd);
		else if(cmd instanceof MsgUpdateAccountResp)
			handleUpdateAccountResp((MsgUpdateAccountResp)cmd);
		else if(cmd instanceof MsgAccountErrorMsg)
			handleAccountErrorMsg((MsgAccountErrorMsg)cmd);
		else if(cmd instanceof MsgSearchContactsResp)
			DirectorySearchActivity.showSearchResults((MsgSearchContactsResp)cmd);
		else if(cmd instanceof MsgSubscriptionReceiptResponse)
			IabActivity.deliverReceipt((MsgSubscriptionReceiptResponse)cmd);
		else if(cmd instanceof MsgConfNotActiveResp)
			handleConfNotActiveResp((MsgConfNotActiveResp)cmd);
		else if(cmd instanceof MsgSubscriptionStatus)
			handleSubscriptionStatus((MsgSubscriptionStatus)cmd);
		else if(cmd instanceof MsgConfState)
			handleConfState((MsgConfState)cmd);
		else if(cmd instanceof MsgConfJoinResp)
			handleConfJoinResp((MsgConfJoinResp)cmd);
		else if(cmd instanceof MsgLyncServerResp)
			handleLyncServerResp((MsgLyncServerResp)cmd);
		else if(cmd instanceof MsgServerFlags)
			handleServerFlags((MsgServerFlags)cmd);
	}

	public static void pushAddAccount(final Account account) {

		// The add request is queued first, then push-token registration is started.
		SocketConnection.send(createAddAccountReq(account));
		GcmRegistrationTask.registerToken();
	}

	/**
	 * Applies contact records in list order and records the highest sequence seen afterwards. Type
	 * 4 deletes the contact. Any other type inserts or updates the row. New rows start at status 0
	 * with its priority, and the email and name fall back to the contact id.
	 */
	private static void updateContacts(final MsgContactList msg) {

		// msg.contacts must not be null. An empty list returns before the account lookup, so no
		// sequence is stored.
		if (msg.contacts.size() == 0)
			return;
		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		long maxSequence = 0;
		for (MsgContactInfo c : msg.contacts) {
			if (c.sequence > maxSequence)
				maxSequence = c.sequence;
			// A deleted contact still counts toward maxSequence, because the sequence is read
			// first.
			if (c.type == 4) {
				Contact.deleteContact(acctKey, c.contactId);
				continue;
			}
			long contactKey = Contact.findContactKey(acctKey, c.contactId);
			ContentValues vals = new ContentValues();
			if (contactKey <= 0) {
				vals.put("contactId", c.contactId);
				vals.put("acctKey", acctKey);
				vals.put("status", 0);
				vals.put("statusOrder", PresenceStatus.getStatusPriority(0));
			}
			if (c.email == null)
				c.email = c.contactId.replaceFirst("sip:", "");
			vals.put("email", c.email);
			if (c.name == null)
				c.name = c.email;
			vals.put("name", c.name);
			vals.put("company", c.company);
			vals.put("title", c.title);
			vals.put("office", c.office);
			vals.put("street", c.street);
			vals.put("city", c.city);
			vals.put("state", c.state);
			vals.put("postalCode", c.postalCode);
			vals.put("country", c.country);
			// Avatar bytes take precedence. Otherwise a URL and hash are stored only when the hash
			// differs from the stored one; new contacts and stored ones with no hash always qualify.
			if (c.avatar != null)
				vals.put("image", c.avatar);
			else if (c.imageUrl != null && c.imageHash != null && (contactKey <= 0 || !c.imageHash.equals(Contact.getStringColumn(contactKey,"imageHash", "none")))) {
				// avatar is null on this branch, so this clears the stored image. The new URL is
				// queued with ContactImageDownloader once the row exists.
				vals.put("image", c.avatar);
				vals.put("imageUrl", c.imageUrl);
				vals.put("imageHash", c.imageHash);
			}
			// Only type 1 is flagged as a buddy. Type 3 is labelled "Me" and, when inserted,
			// becomes the account's own contact. Type 2 is forced to status 9.
			vals.put("isBuddy", c.type == 1);
			if (c.type == 3)
				vals.put("displayName", "Me");
			else if (c.type == 2) {
				vals.put("status", 9);
				vals.put("statusOrder", PresenceStatus.getStatusPriority(9));
			}
			// remove both tests for the marker and strips it, so "#Favorites" never reaches the
			// group sync below.
			vals.put("isFavorite", c.groups != null && c.groups.remove("#Favorites"));
			if (contactKey <= 0) {
				// SQLiteDatabase.insert returns the new row id, or -1 on failure, hence the
				// positive check before recording the user's own contact.
				contactKey = DatabaseHelper.getDatabase().insert("Contact", null, vals);
				if (c.type == 3 && contactKey > 0)
					Account.setMyContactKey(acctKey, contactKey);
			} else {
				String[] whereArgs = new String[] { Long.toString(contactKey) };
				DatabaseHelper.getDatabase().update("Contact", vals, "contactKey=?", whereArgs);
			}
			// contactKey now holds the inserted id for new rows, so the download is tied to the
			// right row.
			if (vals.containsKey("imageUrl"))
				ContactImageDownloader.enqueue(contactKey, c.imageUrl);
			// "~" is also dropped. If nothing remains, every group for the contact is deleted.
			if (c.groups != null)
				c.groups.remove("~");
			// Groups are synced by difference. For example, stored {Work, Team} and received
			// {Team, Friends} removes Work and adds Friends, registering each added group name for
			// the account.
			if (c.groups != null && c.groups.size() != 0) {
				ArrayList<String> currentGroupsList = ContactGroups.getGroupNames(contactKey);
				for (String grp : currentGroupsList)
					if (!c.groups.contains(grp))
						ContactGroups.removeGroup(contactKey, grp);
				for (String grp : c.groups) {
					if (!currentGroupsList.contains(grp)) {
						ContactGroups.addGroup(contactKey, acctKey, grp);
						GroupName.addGroupName(acctKey, grp, false);
					}
				}
			} else
				ContactGroups.deleteGroupsForContact(contactKey);
		}
		if (maxSequence > 0)
			Account.updateContactsSequence(acctKey, maxSequence);
	}

	/**
	 * Sends the credentials and all four update sequences, reusing the server accountId rather
	 * than the local acctKey.
	 */
	public static void pushUpdateAccount(final Account account) {

		MsgUpdateAccountReq msg = new MsgUpdateAccountReq();
		msg.manufacturer = Build.MANUFACTURER;
		msg.model = Build.MODEL;
		msg.osVersion = Build.VERSION.RELEASE;
		msg.acctType = account.acctType;
		msg.accountId = account.acctId;
		msg.userid = account.userid;
		msg.password = account.getPassword();
		if (account.typeData != null)
			msg.typeData = account.typeData;
		msg.updSequenceStatus = account.updSequenceStatus;
		msg.updSequenceContacts = account.updSequenceContacts;
		msg.updSequenceMessages = account.updSequenceMessages;
		msg.updSequenceConfig = account.updSequenceConfig;
		SocketConnection.send(msg);
	}

	/**
	 * Applies presence updates and records the highest sequence afterwards. msg.statuses must not
	 * be null. Unknown contacts are inserted with an email and name taken from the contact id,
	 * without a "sip:" prefix.
	 */
	private static void updateContactStatuses(final MsgContactList msg) {

		if (msg.statuses.size() == 0)
			return;
		long acctKey = Account.findAcctKey(msg.accountId);
		if (acctKey == 0)
			return;
		long myKey = Account.getMyContactKey(acctKey);
		long maxSequence = 0;
		for (MsgContactStatus c : msg.statuses) {
			if (c.sequence > maxSequence)
				maxSequence = c.sequence;
			long contactKey = Contact.findContactKey(acctKey, c.contactId);
			ContentValues vals = new ContentValues();
			if (contactKey <= 0) {
				vals.put("contactId", c.contactId);
				vals.put("acctKey", acctKey);
				String name = c.contactId.replaceFirst("sip:", "");
				vals.put("email", name);
				vals.put("name", name);
			}
			vals.put("status", c.status);
			vals.put("statusOrder", PresenceStatus.getStatusPriority(c.status));
			vals.put("note", c.note);
			vals.put("presenceTime", c.presenceTime);
			// Activity codes 1 to 5 map to fixed labels.
			switch (c.activity) {
			case 1:
				vals.put("activity", "Phone");
				break;
			case 2:
				vals.put("activity", "Meeting");
				break;
			case 3:
				vals.put("activity", "Conference");
				break;
			case 4:
				vals.put("activity", "Urgent Only");
				break;
			case 5:
				vals.put("activity", "Out of Office");
				break;
			// Any other activity clears a previously stored activity.
			default:
				vals.put("activity", (String)null);
				break;
			}
			vals.put("tzName", c.tzName);
			vals.put("locationName", c.locationName);
			vals.put("locationLat", c.locationLat);
			vals.put("locationLong", c.locationLong);

			if (contactKey <= 0) {
				DatabaseHelper.getDatabase().insert("Contact", null, vals);
			} else {
				String[] whereArgs = new String[] { Long.toString(contactKey) };
				DatabaseHelper.getDatabase().update("Contact", vals, "contactKey=?", whereArgs);
				// Only for the user's own existing contact, and only when its status is not 1: if
				// clearErrorMsg reports one row cleared, the account status display is refreshed
				// with no error.
				if (contactKey == myKey && c.status != 1 && Account.clearErrorMsg(acctKey) == 1)
					MyApplication.showAccountStatus(msg.accountId, acctKey, null);
			}
			// Runs for every status, whether the row was inserted or updated.
			ChatRoomFragment.refreshRoomStatus(acctKey, c.contactId);
		}
		if (maxSequence > 0)
			Account.updateStatusSequence(acctKey, maxSequence);
	}

	/**
	 * Sends only the sound and timeout settings. Device and schedule lists are not included;
	 * schedules go through pushStatusScheduleUpdate.
	 */
	public static void pushAccountConfigUpdate(final Account account) {

		MsgAccountConfigUpdReq cmd = new MsgAccountConfigUpdReq();
		cmd.accountId = account.acctId;
		cmd.timeoutInactive = account.timeoutInactive;
		cmd.timeoutAway = account.timeoutAway;
		cmd.soundCal = account.soundCal;
		cmd.soundMsg = account.soundMsg;
		cmd.soundMask = account.soundMask;
		SocketConnection.sendWithId(account.acctId, cmd);
	}

	/**
	 * Builds one schedule entry per stored StatusSchedule, in list order, and sends the set keyed
	 * by the account's server id.
	 */
	public static void pushStatusScheduleUpdate(final Account account) {

		MsgStatusScheduleInfoUpdReq msg = new MsgStatusScheduleInfoUpdReq();
		msg.accountId = account.acctId;
		msg.entries = new ArrayList<MsgStatusScheduleInfo>();
		// account.statusList must not be null. An empty list sends an empty schedule set.
		for (StatusSchedule sched : account.statusList) {
			MsgStatusScheduleInfo info = new MsgStatusScheduleInfo();
			info.name = sched.name;
			info.startTime = sched.dayOfWeek;
			info.endTime = sched.startTime;
			info.timeZone = sched.description;
			info.weekdays = sched.endTime;
			info.status = sched.statusValue;
			info.message = sched.message;
			info.enabled = sched.enabled;
			msg.entries.add(info);
		}
		SocketConnection.sendWithId(account.acctId, msg);
	}
}
