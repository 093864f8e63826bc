// Stand-in for Google Play services' GoogleApiClient: not the real library; only the members this app calls.
// There is no service to connect to, so the client only carries its context and each added API's options.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public final class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> apiOptions;

    private GoogleApiClient(Context context, Map<Api<?>, Object> apiOptions) {
        this.context = context;
        this.apiOptions = apiOptions;
    }

    /** Stand-in internal: the context the client was built with. */
    public Context getContext() {
        return context;
    }

    /** Stand-in internal: the options added with api, or null. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apiOptions = new HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Connection is never lost here, so there is nothing for the activity's lifecycle to manage. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new HashMap<>(apiOptions));
        }
    }
}
