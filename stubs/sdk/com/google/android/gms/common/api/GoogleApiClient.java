// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): a
// connection to the stand-in services, which is always granted.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/**
 * connect() reports onConnected on the main thread. An auto-managed client connects when its
 * activity starts and disconnects when it stops.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private boolean mConnected;

    private GoogleApiClient(Context context, ConnectionCallbacks connectionCallbacks) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Always succeeds and hands null to onConnected, unlike Play services, which can fail and
     * report to the OnConnectionFailedListener.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) {
                    mConnected = true;
                    mConnectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    private void autoManage(final FragmentActivity activity) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity started) {
                if (started == activity) {
                    connect();
                }
            }

            @Override
            public void onActivityStopped(Activity stopped) {
                if (stopped == activity) {
                    disconnect();
                }
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity resumed) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static final class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mConnectionCallbacks;
        private FragmentActivity mAutoManageActivity;

        /**
         * The failure listener is dropped here and in enableAutoManage, since this stub never
         * fails to connect.
         */
        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                       OnConnectionFailedListener connectionFailedListener) {
            mContext = context;
            mConnectionCallbacks = connectionCallbacks;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener connectionFailedListener) {
            mAutoManageActivity = activity;
            return this;
        }

        /**
         * Ignores both arguments, whereas Play services records the API and its options for the
         * client.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(mContext, mConnectionCallbacks);
            if (mAutoManageActivity != null) {
                client.autoManage(mAutoManageActivity);
            }
            return client;
        }
    }
}
