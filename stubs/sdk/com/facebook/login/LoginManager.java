// Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager): a login
// completes at once with the stand-in's own local account.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static final String LOCAL_ACCOUNT_ID = "100000000000001";
    private static final String LOCAL_ACCOUNT_NAME = "Local Facebook User";
    private static final String LOCAL_ACCOUNT_TOKEN = "local-facebook-access-token";

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * Signs the local account in: its access token and profile become current, then the
     * registered callback gets onSuccess on the main thread.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken accessToken = new AccessToken(LOCAL_ACCOUNT_TOKEN);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(LOCAL_ACCOUNT_ID, LOCAL_ACCOUNT_NAME));
        final FacebookCallback<LoginResult> callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
