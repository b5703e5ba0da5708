// Stand-in for the Bing Maps SDK's Location value type (com.microsoft.bing.maps.Location).
package com.microsoft.bing.maps;

/**
 * A point in plain degrees. The altitude of the four-argument form is accepted and not kept: the
 * app never reads it back.
 */
public class Location {
    private final double mLatitude;
    private final double mLongitude;

    public Location(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public Location(double latitude, double longitude, double altitude, AltitudeReferenceSystem altitudeReference) {
        this(latitude, longitude);
    }

    public double getLatitudeInDegrees() {
        return mLatitude;
    }

    public double getLongitudeInDegrees() {
        return mLongitude;
    }
}
