// Stand-in for MSAL's AuthenticationResult (com.microsoft.identity.client).
package com.microsoft.identity.client;

public class AuthenticationResult {
    private final String mAccessToken;
    private final String mIdToken;
    private final String mUniqueId;

    AuthenticationResult(String accessToken, String idToken, String uniqueId) {
        mAccessToken = accessToken;
        mIdToken = idToken;
        mUniqueId = uniqueId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getIdToken() {
        return mIdToken;
    }

    /**
     * @return the user's object id and tenant id, joined by a dot
     */
    public String getUniqueId() {
        return mUniqueId;
    }
}
