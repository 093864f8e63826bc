// Stand-in for Google Play services' GoogleMap: not the real library; only the members this app calls.
// There is no map drawing. The my-location layer listens to the device's GPS and network location providers and
// passes each fix to the listener; camera moves are only recorded.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private OnMyLocationChangeListener myLocationChangeListener;
    private boolean myLocationEnabled;
    private LatLng cameraTarget;
    private float cameraZoom;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            OnMyLocationChangeListener listener = myLocationChangeListener;
            if (listener != null)
                listener.onMyLocationChange(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.myLocationChangeListener = listener;
    }

    /** Turns the my-location layer on or off. Turning it on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled)
            return;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.getAllProviders().contains(provider))
                    lm.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
            }
        } else {
            lm.removeUpdates(locationListener);
        }
        myLocationEnabled = enabled;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    /** Called by MapFragment when its view goes away. */
    void stopMyLocation() {
        setMyLocationEnabled(false);
    }
}
