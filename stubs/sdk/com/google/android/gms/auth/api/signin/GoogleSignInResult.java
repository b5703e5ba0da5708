// Stand-in for Google Play services' GoogleSignInResult (com.google.android.gms.auth.api.signin).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount mAccount;

    GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    public boolean isSuccess() {
        return mAccount != null;
    }

    /**
     * @return null when the sign-in did not succeed
     */
    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
