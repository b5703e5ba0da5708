// Stand-in for the Facebook SDK's Profile (com.facebook.Profile): the signed-in user's public
// profile; a change of the current profile is passed to the tracking ProfileTrackers.
package com.facebook;

import java.util.ArrayList;

public class Profile {
    private static Profile sCurrentProfile;

    private final String mId;
    private final String mName;

    public Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    public static Profile getCurrentProfile() {
        return sCurrentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = sCurrentProfile;
        if (oldProfile == profile) {
            return;
        }
        sCurrentProfile = profile;
        for (ProfileTracker tracker : new ArrayList<ProfileTracker>(ProfileTracker.sTrackers)) {
            tracker.onCurrentProfileChanged(oldProfile, profile);
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
