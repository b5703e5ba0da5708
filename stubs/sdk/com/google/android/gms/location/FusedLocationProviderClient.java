// Stand-in for Google Play services' FusedLocationProviderClient (com.google.android.gms.location):
// hands on to Android's LocationManager, so the location set on the device reaches the app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * A request first hands on the newest last known location of the GPS and network providers, then
 * every location those providers report, until its updates are removed. The caller must hold the
 * location permission, as LocationManager demands.
 */
public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                deliver(callback, location);
            }
        };
        removeLocationUpdates(callback);
        mListeners.put(callback, listener);

        String[] providers = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER};
        Location lastKnown = null;
        for (String provider : providers) {
            if (mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
        }
        if (lastKnown != null) {
            final Location location = lastKnown;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    deliver(callback, location);
                }
            });
        }
        return new Task<Void>(true);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return new Task<Void>(true);
    }

    private void deliver(LocationCallback callback, Location location) {
        // Updates removed in the meantime are not delivered any more.
        if (mListeners.containsKey(callback)) {
            callback.onLocationResult(new LocationResult(location));
        }
    }
}
