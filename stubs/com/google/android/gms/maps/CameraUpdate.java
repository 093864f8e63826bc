// Stand-in for Google Play services' Maps CameraUpdate: not the real library; only what this app's calls need.
// It holds the camera target and zoom asked for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
