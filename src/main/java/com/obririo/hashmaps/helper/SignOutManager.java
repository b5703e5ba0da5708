package com.obririo.hashmaps.helper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.BuildConfig;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.instrumentation.Event;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.UserInfo;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.DeleteAccount;
import com.obririo.hashmaps.network.RegisterDevice;
import com.obririo.hashmaps.network.SignOut;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Shared by both sign-out entry points. Each run replaces the callback and the delete flag, so
 * only the latest caller is notified.
 */
public class SignOutManager implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    public interface Callback {
        void onSignOutComplete();
        void onSignOutFailed();
    }

    private static SignOutManager sInstance;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private GoogleApiClient mGoogleApiClient;
    private Callback mCallback;
    private boolean mIsDeleteAccount;

    public static void signOut(Callback callback) {
        if (sInstance == null) {
            sInstance = new SignOutManager();
        }

        sInstance.run(callback, false);
    }

    public static void signOutAndDeleteAccount(Callback callback) {
        if (sInstance == null) {
            sInstance = new SignOutManager();
        }

        sInstance.run(callback, true);
    }

    private SignOutManager() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(BuildConfig.GOOGLE_CLIENT_ID).requestScopes(new Scope("profile"))
                .build();

        // Built with the application context, so the singleton holds no activity. The client is
        // then reused for every later sign-out.
        mGoogleApiClient = new GoogleApiClient.Builder(App.getContext(), this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private void run(Callback callback, boolean isDeleteAccount) {
        mCallback = callback;
        mIsDeleteAccount = isDeleteAccount;

        signOut();
    }

    /**
     * For Google, a call while disconnected only connects. onConnected installs the auth listener
     * once and calls this again, which then signs out of Firebase. The listener reacts to the null
     * user by signing out of Google and disconnecting. Facebook and Microsoft go straight to the
     * server request. Other account types do nothing and never invoke the callback.
     */
    private void signOut() {
        switch (User.getUserAccountType()) {
            case facebook:
                LoginManager.getInstance().logOut();
                finishSignOut();
                break;

            case google:
                if (mGoogleApiClient.isConnected()) {
                    // sign out of Firebase; the auth state listener completes the Google sign out
                    FirebaseAuth.getInstance().signOut();
                }
                else {
                    // Connect first
                    mGoogleApiClient.connect();
                }
                break;

            case microsoft:
                finishSignOut();
                break;

            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (mAuthListener != null) {
            // a later connection keeps the listener already added
            signOut();
            return;
        }

        // need to hook Google sign in logout, create the listener first
        mAuth = FirebaseAuth.getInstance();
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            boolean mIsDisconnecting; // denote whether the disconnect already triggered or not

            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // sign out Google sign in option, guarding against re-entry while it runs
                if (!mIsDisconnecting && User.getUserAccountType() == UserInfo.AccountType.google && firebaseAuth.getCurrentUser() == null) {
                    mIsDisconnecting = true;

                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            // SIGN_IN_REQUIRED means Google already considers the user signed out,
                            // so it is treated as success.
                            if (status.isSuccess() || status.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                finishSignOut();
                            }
                            else {
                                if (mCallback != null) {
                                    mCallback.onSignOutFailed();
                                }
                            }

                            mIsDisconnecting = false;
                            // Disconnected until the next sign-out connects again, so a connection
                            // restored meanwhile signs no one out.
                            mGoogleApiClient.disconnect();
                        }
                    });
                }
            }
        };
        // The listener must be registered before signOut() triggers the Firebase state change it
        // waits for.
        mAuth.addAuthStateListener(mAuthListener);

        // now connected, sign out again
        signOut();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Do nothing
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection ends the Google path. The callback reports failure and nothing is
        // signed out.
        if (mCallback != null) {
            mCallback.onSignOutFailed();
        }
    }

    private void finishSignOut() {
        // The server request runs first. Local state is cleared only after it succeeds. On cancel,
        // the user stays signed in locally.
        AsyncResponse<String> response = new AsyncResponse<String>() {
            @Override
            public void processFinish(String output) {
                if (mCallback != null) {
                    // The callback runs before User.signOut(), so it still sees the old account.
                    mCallback.onSignOutComplete();
                }

                MainActivity.startResetFragments();

                User.signOut();
                startNewSignIn();
            }

            @Override
            public void processCancel(ErrorType type) {
                if (mCallback != null) {
                    mCallback.onSignOutFailed();
                }
            }
        };

        // Deleting the account replaces the plain sign-out request. The same completion handling
        // follows either way.
        if (mIsDeleteAccount) {
            new DeleteAccount(response).executeRequest();
        }
        else {
            new SignOut(response).executeRequest();
        }
    }

    private void startNewSignIn() {
        SigninActivity.startActivity();
        // After sign-out the device is registered again under the stored registration id and
        // logged as anonymous. A null response or a cancel shows the restart dialog.
        new RegisterDevice(LocalStorage.getRegistrationId(), new AsyncResponse<String>() {
            @Override
            public void processFinish(String input) {
                if (input != null) {
                    Instrumentation.LogSignedInEvent(UserInfo.AccountType.anonymous);
                    Instrumentation.LogEvent(Event.register_device);
                } else {
                    processCancel(null);
                }
            }

            @Override
            public void processCancel(ErrorType type) {
                StaticHelpers.showRestartDialog();
            }
        }).executeRequest();
    }

    public static void showSignOutFailedMessage() {
        CustomToast.makeText(R.string.error_sign_out_fail).show();
    }
}
