/*
 * Reads the server host, port and certificate-validation switch from the app's managed
 * restrictions on Lollipop and later, and falls back to fixed defaults otherwise. Each call
 * fetches the restrictions bundle again, so a changed restriction takes effect on the next call.
 */
package com.brariro.intelliim.android;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

public class ServerConfig {

    public static String getServerHost(Context ctx) {
        String serverHost = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RestrictionsManager rm = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle restrictions = rm.getApplicationRestrictions();
            // A missing key gives null, which selects the default host below.
            serverHost = restrictions.getString("intelliServer");
        }
        if(serverHost == null) { serverHost = "im.server.example"; }
        return serverHost;
    }

    public static int getServerPort(Context ctx) {
        int serverPort = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RestrictionsManager rm = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle restrictions = rm.getApplicationRestrictions();
            // A missing key reads as 0, and 0 maps to port 443, so an explicit 0 also means the
            // default.
            serverPort = restrictions.getInt("intelliPort");
        }
        if(serverPort == 0) { serverPort = 443; }
        return serverPort;
    }

    public static boolean isCertificateValidationDisabled(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RestrictionsManager rm = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle restrictions = rm.getApplicationRestrictions();
            // A missing key reads as false, and devices below Lollipop always get false.
            return restrictions.getBoolean("disableServerCertificateValidation");
        }
        return false;
    }

}
