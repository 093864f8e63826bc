/*
 * Keeps process-wide static state and helpers that the rest of the app reaches without an activity
 * at hand. onCreate stores the application context and registers one AppForegroundReceiver for
 * activity lifecycle callbacks and for screen-unlock and connectivity broadcasts. Most static
 * methods here use appContext, so they work only after onCreate has run. Settings (server version,
 * in-app sound, two-pane, device UUID) are read lazily from one shared preferences file, cached in
 * static fields and written back synchronously by the setters. Dialogs are posted to the UI thread
 * of the activity that AppForegroundReceiver reports in front, and toasts go through the main
 * looper.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AndroidRuntimeException;
import android.view.Gravity;
import android.widget.Toast;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.msgs.MsgUpdateMyStatusReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.UUID;

public class MyApplication extends Application {

	/**
	 * -1 means not yet read from preferences; getServerVersion replaces it with the stored value,
	 * or 0 if none is stored.
	 */
	private static int serverVersion = -1;
	private static String deviceUuid = null;
	private static Context appContext;
	private static AppForegroundReceiver lifecycleTracker;
	private static Ringtone notificationRingtone = null;
	/**
	 * Tri-state cache: -1 not loaded, 1 on, 0 off, so preferences are read at most once until a
	 * setter changes it.
	 */
	private static int inAppSoundState = -1;
    /**
     * Same tri-state cache as inAppSoundState, for the two-pane layout setting.
     */
    private static int twoPaneState = -1;

    public static Context getAppContext() {
		return appContext;
	}

	public static void setServerVersion(int version) {
		serverVersion = version;
		// commit() writes synchronously, so the stored value is on disk before this returns,
		// matching the cache set just above.
		getAppPrefs().edit().putInt("serverVersion", version).commit();
	}
	
	static public void showAccountStatus(final long acctId, final long acctKey, final String status) {
		// The foreground activity is read once and captured, so the dialog is built on that
		// activity even if another comes to the front before the Runnable runs.
		final Activity activity = AppForegroundReceiver.currentActivity;
		if (activity != null) {
			final String accountName = Account.getName(acctKey);
			// An account whose name can't be found shows nothing.
			if (accountName != null) {
				activity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							showAccountDialog(activity, accountName, acctId, acctKey, status);
						}
					}
				);
			}
		}
	}
	
	/**
	 * Builds the dialog on the UI thread, so this can be called from the socket's reader thread.
	 * Nothing is shown if no activity is in front.
	 */
	public static void showMessageDialog(final String title, final String message) {
		final Activity activity = AppForegroundReceiver.currentActivity;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
				}
			});
		}
	}
	
	public static void showToast(final String message, final boolean longToast, final boolean error) {
		// Posting to the main looper lets this run from any thread and with no activity in front,
		// since the toast uses the application context.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(
			new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(appContext, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					if (error) {
						// Error toasts get an opaque dark red background; other toasts keep the
						// default look.
						toast.getView().setBackgroundColor(Color.argb(255, 160, 0, 0));
					}
					toast.show();
				}
			} 
		);
	}
	
	public static boolean isInAppSoundOn() {
		if (inAppSoundState < 0) {
			inAppSoundState = getAppPrefs().getBoolean("isInAppSoundOnSetting", true) ? 1 : 0;
		}
		return (inAppSoundState != 0); 
	}

    public static boolean isTwoPaneOn() {
        if (twoPaneState < 0) {
            // Masking screenLayout leaves only the screen size class, which is then compared
            // against the large class.
            int size = appContext.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
            // With no stored choice, large and extra-large screens default to two panes and
            // smaller ones to a single pane.
            twoPaneState = getAppPrefs().getBoolean("isTwoPaneOn", (size >= Configuration.SCREENLAYOUT_SIZE_LARGE)) ? 1 : 0;
        }
        return (twoPaneState != 0);
    }

	public static boolean canHandleIntent(Context context, String action) {
		PackageManager pm = context.getPackageManager();
		// A test for existence is to search for one or more activities
		// that can handle the intent.
		int resCount = pm.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).size(); 
		return (resCount > 0);
	}

	public static int getServerVersion() {
		if (serverVersion == -1) {
			// A missing key yields 0, which is then cached, so later calls skip preferences until
			// setServerVersion changes it.
			serverVersion = MyApplication.getAppPrefs().getInt("serverVersion", 0);
		}
		return serverVersion;
	}

	public static void setInAppSoundOn(boolean value) {
		inAppSoundState = value ? 1 : 0;
		getAppPrefs().edit().putBoolean("isInAppSoundOnSetting", value).commit();
	}

    public static void setTwoPaneOn(boolean value) {
        twoPaneState = value ? 1 : 0;
        getAppPrefs().edit().putBoolean("isTwoPaneOn", value).commit();
    }

	public static String getDeviceUuid() {
		if (deviceUuid == null) 
			deviceUuid = loadOrCreateDeviceUuid();
		return deviceUuid;
	}
	
	public static String getAppVersion() {
		// Returned as-is if the package lookup fails.
		String appVer = "Unknown";
		
		try {
			PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			appVer = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		return appVer;
	}
	
	public static boolean isAppVisible() {
		// Before onCreate registers the tracker, this returns false.
		return (lifecycleTracker != null ? !lifecycleTracker.isInBackground() : false);
	}
	
	public static void playAlertSignal() {
		AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// In vibrate mode the device buzzes for 50 ms, in normal mode the bundled alert sound
		// plays, and in silent mode nothing happens.
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			Vibrator v = (Vibrator) appContext.getSystemService(VIBRATOR_SERVICE);
			v.vibrate(50); 
		} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			if (notificationRingtone == null) {
				// The ringtone is built from the bundled raw resource once and reused on later
				// calls.
				Uri notification = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.alert);
				notificationRingtone = RingtoneManager.getRingtone(appContext, notification);
			}
			notificationRingtone.play();
		}
	}
	
	public static SharedPreferences getAppPrefs() {
		// Every caller shares this single private preferences file; appContext must already be set
		// by onCreate.
		return appContext.getSharedPreferences("sharedPrefs.xml", Context.MODE_PRIVATE);
	}

	/**
	 * synchronized so that concurrent first callers can't each make a different ID: the second
	 * caller finds the ID the first committed and reuses it.
	 */
	private static synchronized String loadOrCreateDeviceUuid() {
		SharedPreferences prefs = getAppPrefs();
		
		String dUuid = prefs.getString("device_uuid", null);
		if (dUuid == null) {
			dUuid = UUID.randomUUID().toString();
			prefs.edit().putString("device_uuid", dUuid).commit();
		}
		
		deviceUuid = dUuid;
		return deviceUuid;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first, because the static helpers and the database setup that follows depend on it.
		appContext = getApplicationContext();

		// Make sure the database is set up and ready.
		DatabaseHelper.getInstance(this.getApplicationContext());
		
		// This is called before any of our other activities are called, so
		// register to be called each time an activity is started or stopped.
		lifecycleTracker = new AppForegroundReceiver();
		// The same tracker object also serves as the broadcast receiver registered below, so
		// foreground state and system events share one instance.
		this.registerActivityLifecycleCallbacks(lifecycleTracker);

		// Also listen for the user unlocking the screen and for connectivity changes.
		IntentFilter filters = new IntentFilter();
		filters.addAction(Intent.ACTION_USER_PRESENT);
		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(lifecycleTracker, filters);
	}
	
	static private void showAccountDialog(final Activity activity, final String accountName, final long acctId, final long acctKey, String status) {

		// A null status means the account is ready; the other cases are picked by the status
		// text's prefix, and any other text is shown verbatim.
		if (status == null) {
			new AlertDialog.Builder(activity)
				.setTitle("Account: " + accountName)
				.setMessage("Is now ready for use")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
		} else if (status.startsWith("Account is Offline")) {
			new AlertDialog.Builder(activity)
				.setTitle("Not Signed In to: " + accountName)
				.setMessage("Do you want to Sign In now?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends a status update through the socket for this account; status 2 and
						// the MAX_VALUE duration and activity are passed exactly as given.
						MsgUpdateMyStatusReq updReq = new MsgUpdateMyStatusReq();
						updReq.accountId = acctId;
						updReq.status = 2;
						updReq.priority = 0;
						updReq.duration = Integer.MAX_VALUE;
						updReq.activity = Integer.MAX_VALUE;
						SocketConnection.sendWithId(acctId, updReq);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
		} else if (status.startsWith("Lite Service")) {
			new AlertDialog.Builder(activity)
				.setTitle("Account: " + accountName)
				.setMessage("You now have Lite Service. To get Pro features, you must purchase a subscription.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Starts the purchase screen with the account key; the dialog offers only
                        // Yes, so it closes otherwise only through back.
                        Activity current = activity;
                        int i = 0;
                        // Retry with the current foreground activity, up to 3 attempts
                        while (current != null) {
                            // If starting fails, it tries again from whichever activity is now in
                            // front: after failures i becomes 1, 2, 3, and at 3 current becomes
                            // null, so there are at most three attempts; a null foreground
                            // activity also ends the loop.
                            try {
                                Intent intent = new Intent(current, IabActivity.class);
                                intent.putExtra("acctKey", acctKey);
                                current.startActivity(intent);
                                current = null;
                            } catch (AndroidRuntimeException ignored) {
                                i++;
                                current = (i < 3 ? AppForegroundReceiver.currentActivity : null);
                            }
                        }
					}
				})
				.show();
		} else {
			new AlertDialog.Builder(activity)
				.setTitle("Account: " + accountName)
				.setMessage(status)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
		}
	}
}
