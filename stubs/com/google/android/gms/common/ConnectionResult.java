// Stand-in for Google Play services' ConnectionResult: not the real library; only what this app's calls need
// (the app only names the type and passes null).
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
