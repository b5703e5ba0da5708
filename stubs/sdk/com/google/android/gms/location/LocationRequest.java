// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval;
    /**
     * Both fields default to 0, while Play services defaults to an hour's interval and balanced
     * power priority.
     */
    private int mPriority;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long getInterval() {
        return mInterval;
    }

    int getPriority() {
        return mPriority;
    }
}
