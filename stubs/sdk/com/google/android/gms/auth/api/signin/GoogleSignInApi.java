// Stand-in for Google Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The sign-in intent opens GoogleSignInActivity, the stand-in's sign-in screen; the data it
 * returns to onActivityResult carries the account.
 */
public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), GoogleSignInActivity.class);
    }

    /**
     * @return a failed result when data holds no account (the sign-in was cancelled)
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(GoogleSignInActivity.EXTRA_ID)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(
                data.getStringExtra(GoogleSignInActivity.EXTRA_ID),
                data.getStringExtra(GoogleSignInActivity.EXTRA_DISPLAY_NAME),
                data.getStringExtra(GoogleSignInActivity.EXTRA_EMAIL),
                data.getStringExtra(GoogleSignInActivity.EXTRA_ID_TOKEN)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }
}
