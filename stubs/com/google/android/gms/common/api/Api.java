// Stand-in for Google Play services' Api: not the real library; only what this app's calls need.
// A key under which a GoogleApiClient holds one API's options of type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
