// Stand-in for Google Play services' GoogleSignInResult: not the real library; only the members this app calls.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    /** The signed-in account, or null when sign-in did not succeed. */
    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
