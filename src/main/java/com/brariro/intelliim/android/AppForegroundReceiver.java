/*
 * Counts the app's started activities to decide when to open the socket connection and when to let
 * it lapse, and keeps the current activity's menu icon in step with the connection state. The
 * lifecycle callbacks raise and lower startedCount under the instance lock. The first start while
 * the keyguard is not restricting input calls connectAsync. The last stop only extends the
 * keep-alive by 5000 ms. onReceive shares startedCount and connected, so a user-present broadcast
 * can open the connection for an activity that started behind the lock screen, and a connectivity
 * change reconnects while connected is set.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;

public class AppForegroundReceiver extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks {

    /**
     * Set on resume and cleared on pause, so it is null between those callbacks.
     */
    public static Activity currentActivity;
    private boolean connected = false;
    private int startedCount = 0;

    public static void refreshCurrentMenu() {
        final Activity act = currentActivity;
        if(act != null && act instanceof MenuItemProvider) {
            // The icon change is posted to the activity's UI thread, since menu items are
            // views-side objects and this method may be called from any thread.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMenuIcon(((MenuItemProvider)act).getMenuItem());
                }
            });
        }
    }

    public static void updateMenuIcon(MenuItem menuItem) {
        if(menuItem == null) { return; }

        // The settings icon means the socket is active and the error icon means it is not; the
        // account preference is refreshed either way.
        if(com.brariro.intelliim.serial.SocketConnection.isActive()) {
            menuItem.setIcon(R.drawable.settings);
        }
        else {
            menuItem.setIcon(R.drawable.error_icon);
        }

        AccountSettingsActivity.refreshAccountPreference();
    }

    public boolean isInBackground() {
        // Uses <= rather than == so that a count pushed below zero by unbalanced callbacks still
        // reads as background.
        return startedCount <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (this) {
            ++startedCount;
            // Connects only when no connection was requested yet and the device is unlocked; if it
            // is locked, the ACTION_USER_PRESENT branch of onReceive connects later.
            if (startedCount > 0 && !connected && !((KeyguardManager)
                    activity.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                connected = true;
                com.brariro.intelliim.serial.SocketConnection.connectAsync();
            }
            SyncHelper.start(activity); //sync anyway, even in background mode
            SyncHelper.wakeNotifier();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        AppForegroundReceiver.refreshCurrentMenu();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (this) {
            --startedCount;
            // Only the stop that brings the count to zero counts as leaving the foreground; the
            // socket is kept alive 5000 ms longer instead of being closed here.
            if(startedCount == 0 && connected) {
                connected = false;
                //app going into background
                com.brariro.intelliim.serial.SocketConnection.extendKeepAlive(5000L);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}


    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(android.content.Intent.ACTION_USER_PRESENT)) {
            // Covers an activity started while the keyguard blocked input, where onActivityStarted
            // skipped connecting.
            if (startedCount > 0 && !connected) {
                connected = true;
                com.brariro.intelliim.serial.SocketConnection.connectAsync();
                SyncHelper.start(context);
                SyncHelper.wakeNotifier();
            }
        }
        else if(connected && intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Reached only while connected is set, so network changes in the background do not
            // open the socket; a reconnect is attempted only when an active network reports
            // connected.
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if(networkInfo != null && networkInfo.isConnected()) {
                com.brariro.intelliim.serial.SocketConnection.connectAsync();
            }
        }
    }

}
