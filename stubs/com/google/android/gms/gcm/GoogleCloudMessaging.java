// Stand-in for Google Play services' GoogleCloudMessaging: not the real library; only the members this app calls.
// Registration makes a token on the device, kept in the app's own preferences so it stays the same for this install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
    private static final String PREFS = "com.google.android.gms.gcm.standin";
    private static final String KEY_TOKEN = "registration_id";
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        return instance;
    }

    /** Returns this install's registration token, making and storing it on first use. */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (!prefs.edit().putString(KEY_TOKEN, token).commit())
                throw new IOException("Could not store the registration token");
        }
        return token;
    }

    /**
     * Returns the type of a received message: its "message_type" extra, or "gcm" for a plain data message;
     * null when the intent is not a received message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
