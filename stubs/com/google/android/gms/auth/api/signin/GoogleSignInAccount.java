// Stand-in for Google Play services' GoogleSignInAccount: not the real library; only the members this app calls.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    /** The server auth code, or null if the sign-in options did not ask for one. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
