/*
 * Keeps the server's per-account busy times in step with the device calendar. A calendar content
 * observer, registered once by start, calls wakeNotifier. wakeNotifier pulls the shared nextCheck
 * deadline to ten seconds ahead and wakes a background thread waiting on the observer's monitor.
 * When the deadline passes, that thread sends busy intervals covering the next 30 hours for each
 * account from Account.listAccounts(true), then pushes the deadline ten hours out, so a sync also
 * recurs without any calendar change.
 */
package com.brariro.intelliim.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;

import com.brariro.intelliim.serial.SocketConnection;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.msgs.MsgCalendarBusyInfo;
import com.brariro.intelliim.msgs.MsgCalendarBusyInfoUpdReq;

import java.util.ArrayList;
import java.util.Date;

public class SyncHelper {
	private static class CalendarObserver extends ContentObserver {
	    public CalendarObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
	    	SyncHelper.wakeNotifier();
	    }
	}
	
	private static boolean registered = false;
	/**
	 * Guarded by the observer's monitor. It starts at 0, so the notifier's first pass syncs at
	 * once.
	 */
	private static long nextCheck = 0;
	static final CalendarObserver observer = new CalendarObserver(null);
	
	public static void wakeNotifier() {
		synchronized (observer) {
			// Only moves the deadline earlier. With nextCheck ten hours away, a change sets it to
			// now+10s and wakes the thread; further changes within those 10 seconds leave it
			// alone, so a burst of edits yields one sync.
			long earliest = System.currentTimeMillis() + 10000;
			if (earliest < nextCheck) {
				nextCheck = earliest;
				observer.notify();
			}
		}
	}
	
	/* Registers an observer so we can monitor calendar events. */
	public synchronized static void start(Context context) {
		// The flag makes repeated calls register one observer and start one thread.
		if (!registered) {
			context.getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true,
					observer);
			registered = true;
		
			final Context finalContext = context;

			Runnable notifier = new Runnable() {
				@Override
				public void run() {
					while (true) {
						synchronized (observer) {
							try {
								long delay = nextCheck - System.currentTimeMillis();
								// wait releases the monitor so wakeNotifier can shorten nextCheck.
								// After a wake the delay is recomputed rather than syncing
								// straight away.
								if (delay <= 0) {
									// The sync runs while holding the monitor, so wakeNotifier
									// calls block until it finishes.
									SyncHelper.syncBusyInfo(finalContext);
									nextCheck = System.currentTimeMillis() + 3600000*10L;
								} else {
									observer.wait(delay);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}					
				}
			};
			
			/* Notifies server whenever there is any change in calendar events
			 * to update the busy/free status. */
			new Thread(notifier, "CalendarNotifier").start();
		}
	}
	
	public static void syncBusyInfo(Context context) {
		// Without calendar read permission, nothing is sent for any account.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED) return;

		long now = System.currentTimeMillis();
		
		final String[] eventProjection = { Instances.AVAILABILITY, Instances.BEGIN, Instances.END,
				Instances.CALENDAR_ID };
		
		Cursor cursor;
		cursor = CalendarContract.Instances.query(context.getContentResolver(), eventProjection, now,
				now + 3600000L*30);
		
		/* Loop through all saved accounts and send up busy times from all relevant calendars. */
		for (Account account : Account.listAccounts(true)) {
			MsgCalendarBusyInfoUpdReq request = new MsgCalendarBusyInfoUpdReq();
			
			ArrayList<String> acctCalendarList = Account.getCalendarList(account.acctKey);
			
			// The cursor is rewound for each account. Only busy or tentative instances from
			// calendars in that account's list are kept, matching the calendar id column read as a
			// string.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				int availability = cursor.getInt(0);
				if ((availability == Instances.AVAILABILITY_BUSY ||
						availability == Instances.AVAILABILITY_TENTATIVE) &&
						acctCalendarList.contains(cursor.getString(3))) {
					MsgCalendarBusyInfo info = new MsgCalendarBusyInfo();
					info.startTime = new Date(cursor.getLong(1));
					info.endTime = new Date(cursor.getLong(2));
					request.busyInfos.add(info);
				}
			}
			
			// A request is sent even when it holds no busy intervals.
			request.accountId = account.acctId;
			SocketConnection.sendWithId(request.accountId, request);
		}
		
		cursor.close();
	}
}
