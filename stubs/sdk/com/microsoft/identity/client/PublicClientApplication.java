// Stand-in for MSAL's PublicClientApplication (com.microsoft.identity.client): acquiring a token
// completes at once with the stand-in's own local account.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PublicClientApplication {
    private static final String LOCAL_ACCOUNT_UNIQUE_ID = "00000000000000000000000000000001.9188040d6c67";
    private static final String LOCAL_ACCOUNT_ACCESS_TOKEN = "local-microsoft-access-token";
    private static final String LOCAL_ACCOUNT_ID_TOKEN = "local-microsoft-id-token";

    private final List<IAccount> mAccounts = new ArrayList<IAccount>();

    public PublicClientApplication(Context context, String clientId, String authority) {
    }

    /**
     * Signs the local account in and hands its tokens to callback.onSuccess on the main thread.
     */
    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        if (mAccounts.isEmpty()) {
            mAccounts.add(new IAccount() {
            });
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new AuthenticationResult(LOCAL_ACCOUNT_ACCESS_TOKEN,
                        LOCAL_ACCOUNT_ID_TOKEN, LOCAL_ACCOUNT_UNIQUE_ID));
            }
        });
    }

    /**
     * The local sign-in opens no other activity, so there is no redirect to handle.
     */
    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
    }

    public List<IAccount> getAccounts() {
        return new ArrayList<IAccount>(mAccounts);
    }

    public boolean removeAccount(IAccount account) {
        return mAccounts.remove(account);
    }
}
