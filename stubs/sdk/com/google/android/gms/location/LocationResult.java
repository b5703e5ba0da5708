// Stand-in for Google Play services' LocationResult (com.google.android.gms.location).
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location mLastLocation;

    /**
     * Holds a single location, whereas Play services' results carry a list of them.
     */
    LocationResult(Location lastLocation) {
        mLastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return mLastLocation;
    }
}
