/*
 * Obtains a GCM registration token off the UI thread and keeps it in app preferences. loadToken
 * returns the stored token bytes. It starts a new registration when there is no token, when the
 * app version differs, or when the device's boot time differs from the recorded one. The
 * background task sends a MsgApnsTokenUpdate only when the new token differs from the stored one.
 * saveToken records the token, app version and boot time that loadToken checks.
 */
package com.brariro.intelliim.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brariro.intelliim.msgs.MsgApnsTokenUpdate;
import com.brariro.intelliim.serial.SocketConnection;

/**
 * Task to register device with GCM server and send the device id to the server.
 */
public class GcmRegistrationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Private, so registrations start through registerToken.
     */
    private GcmRegistrationTask() {
    }

    @Override
    protected Void doInBackground(Void... params) {
    	try {
	        // register blocks, which is why it runs in doInBackground. Any exception ends the
	        // attempt, and nothing is retried here.
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MyApplication.getAppContext());
	        // Sender ID created on the API console.
	        String deviceToken = gcm.register("YOUR_GCM_SENDER_ID");
	        String storedToken = MyApplication.getAppPrefs().getString("gcm.tokenId", "none");

	        // The stored default "none" makes the first token always differ, so it is sent. The
	        // token is not saved here; saveToken stores it.
	        if (deviceToken != null && !storedToken.equals(deviceToken)) {
	        	// If a new token was allocated, post it to the server.
	        	MsgApnsTokenUpdate tokenUpdate = new MsgApnsTokenUpdate();
	        	tokenUpdate.deviceToken = deviceToken.getBytes();
	        	SocketConnection.send(tokenUpdate);
	        }
    	} catch (Exception e) {
    		// Ignore registration failures.
    	}
        return null;
    }

    public static void registerToken() {
    	new GcmRegistrationTask().execute();
    }
    
	public static void saveToken(MsgApnsTokenUpdate msg) {
        MyApplication.getAppPrefs().edit()
        .putString("gcm.tokenId", new String(msg.deviceToken))
        .putString("gcm.registerAppVersion", MyApplication.getAppVersion())
        // Time the device was booted (in milliseconds)
        .putLong("gcm.registerBootTime", System.currentTimeMillis() - SystemClock.elapsedRealtime())
        .commit();
	}
	
	public static byte[] loadToken() {
		SharedPreferences prefs = MyApplication.getAppPrefs();
        String deviceToken = prefs.getString("gcm.tokenId", null);
        String registerAppVersion = prefs.getString("gcm.registerAppVersion", "none");
        // Compares the current boot time with the stored one; a gap over 120000 ms either way
        // means a reboot or clock change since registration. For example, a reboot an hour later
        // gives about 3600000, which triggers re-registration. A missing value reads as 0, which
        // gives a huge gap. The old token is still returned while the new registration runs.
        long timeSinceRegister = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        		- prefs.getLong("gcm.registerBootTime", 0L);
        
        if (deviceToken == null || !registerAppVersion.equals(MyApplication.getAppVersion()) || timeSinceRegister > 120000L || timeSinceRegister < -120000L)
        	registerToken();
        
        return deviceToken == null ? null : deviceToken.getBytes();
	}
}
