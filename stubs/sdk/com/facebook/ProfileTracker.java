// Stand-in for the Facebook SDK's ProfileTracker (com.facebook.ProfileTracker).
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * While tracking, hears every change of Profile's current profile.
 */
public abstract class ProfileTracker {
    static final List<ProfileTracker> sTrackers = new ArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!sTrackers.contains(this)) {
            sTrackers.add(this);
        }
    }

    public void stopTracking() {
        sTrackers.remove(this);
    }
}
