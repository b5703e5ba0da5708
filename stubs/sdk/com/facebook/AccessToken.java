// Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken).
package com.facebook;

public class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * The value is only held in memory; the SDK also caches the token and broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }
}
