// Stand-in for Google Play services' GoogleSignInAccount: not the real library; only the members this app calls,
// plus the picked account's email and display name.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String displayName, String serverAuthCode) {
        this.email = email;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The server auth code, or null if the sign-in options did not ask for one. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
