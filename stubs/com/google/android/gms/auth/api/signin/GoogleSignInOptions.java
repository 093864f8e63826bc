// Stand-in for Google Play services' GoogleSignInOptions: not the real library; only the members this app calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignInOptions {
    final List<Scope> scopes;
    final String serverClientId;
    final boolean forceCodeForRefreshToken;

    private GoogleSignInOptions(List<Scope> scopes, String serverClientId, boolean forceCodeForRefreshToken) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
    }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();
        private String serverClientId;
        private boolean forceCodeForRefreshToken;

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        /** Asks for a server auth code for the given server client id in the sign-in result. */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            this.forceCodeForRefreshToken = forceCodeForRefreshToken;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes), serverClientId, forceCodeForRefreshToken);
        }
    }
}
