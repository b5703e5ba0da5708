/*
 * Tracks app sessions from foreground and background changes. A session starts on the first
 * foreground entry and ends only after the app has stayed in the background for
 * SESSION_TIMEOUT_MS, so short trips away keep one session.
 */
package com.obririo.hashmaps.helper;

import android.os.Handler;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.jenzz.appstate.AppStateListener;

public class SessionManager implements AppStateListener {
    private static final long SESSION_TIMEOUT_MS = 15000;

    private static SessionManager sInstance;

    private boolean mIsSessionRunning;
    /**
     * Bound to the looper of the thread that first calls getInstance, which then runs the delayed
     * session end.
     */
    private Handler mHandler = new Handler();

    private SessionManager() {}

    public static SessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionManager();
        }

        return sInstance;
    }

    @Override
    public void onAppDidEnterForeground() {
        // Cancels a pending session end, so coming back before the timeout keeps the current
        // session running.
        mHandler.removeCallbacksAndMessages(null);

        if (!mIsSessionRunning) {
            mIsSessionRunning = true;
            Instrumentation.LogSessionStarted();
        }
    }

    @Override
    public void onAppDidEnterBackground() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // runs only if the app stays in background until the timeout
                mIsSessionRunning = false;
                Instrumentation.LogSessionEnded();
            }
        }, SESSION_TIMEOUT_MS);
    }
}
