// Stand-in for Google Play services' GoogleSignInApi: not the real library; only the members this app calls.
// The sign-in intent opens this stand-in's AccountPickerActivity, which lists the device's Google accounts.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), AccountPickerActivity.class);
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        intent.putExtra(AccountPickerActivity.EXTRA_REQUEST_SERVER_AUTH_CODE, options != null && options.serverClientId != null);
        return intent;
    }

    /** Reads the picker's result; a null intent or one without a picked account gives an unsuccessful result. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountPickerActivity.EXTRA_EMAIL);
        if (email == null)
            return new GoogleSignInResult(null);
        return new GoogleSignInResult(new GoogleSignInAccount(
                data.getStringExtra(AccountPickerActivity.EXTRA_SERVER_AUTH_CODE)));
    }
}
