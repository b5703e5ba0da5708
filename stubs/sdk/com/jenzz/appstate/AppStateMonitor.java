// Stand-in for jenzz appstate's AppStateMonitor (com.jenzz.appstate): tells its listeners when the
// app comes to the foreground or goes to the background, from the activity lifecycle callbacks.
package com.jenzz.appstate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The app is in the foreground from the start of its first activity until the last started
 * activity stops. Listeners are called on the main thread.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private final Application mApplication;
    private final List<AppStateListener> mListeners = new ArrayList<AppStateListener>();
    private int mStartedActivities;

    private AppStateMonitor(Application application) {
        mApplication = application;
    }

    public static AppStateMonitor create(Application application) {
        return new AppStateMonitor(application);
    }

    public void addListener(AppStateListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0) {
            for (AppStateListener listener : mListeners) {
                listener.onAppDidEnterForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            for (AppStateListener listener : mListeners) {
                listener.onAppDidEnterBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
