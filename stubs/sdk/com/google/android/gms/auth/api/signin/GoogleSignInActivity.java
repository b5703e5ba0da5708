// Stand-in for Google Play services' sign-in screen, the activity that the sign-in intent of
// GoogleSignInApi opens (it needs an <activity> entry in the app's manifest).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Picks the stand-in's own local account at once and returns it to the caller with RESULT_OK.
 */
public class GoogleSignInActivity extends Activity {
    static final String EXTRA_ID = "id";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ID_TOKEN = "idToken";

    private static final String LOCAL_ACCOUNT_ID = "100000000000000000001";
    private static final String LOCAL_ACCOUNT_NAME = "Local Google User";
    private static final String LOCAL_ACCOUNT_EMAIL = "local.google.user@example.com";
    private static final String LOCAL_ACCOUNT_ID_TOKEN = "local-google-id-token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra(EXTRA_ID, LOCAL_ACCOUNT_ID);
        data.putExtra(EXTRA_DISPLAY_NAME, LOCAL_ACCOUNT_NAME);
        data.putExtra(EXTRA_EMAIL, LOCAL_ACCOUNT_EMAIL);
        data.putExtra(EXTRA_ID_TOKEN, LOCAL_ACCOUNT_ID_TOKEN);
        setResult(RESULT_OK, data);
        finish();
    }
}
