// Stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;
    private final String mDisplayName;
    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String id, String displayName, String email, String idToken) {
        mId = id;
        mDisplayName = displayName;
        mEmail = email;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * This stub sets the token whatever the sign-in options asked for; Play services gives null
     * unless requestIdToken was called.
     */
    public String getIdToken() {
        return mIdToken;
    }
}
