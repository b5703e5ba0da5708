// Stand-in for Application Insights' TelemetryClient (com.microsoft.applicationinsights.library):
// writes each event to Android's log.
package com.microsoft.applicationinsights.library;

import android.util.Log;

import java.util.Map;

public class TelemetryClient {
    private static TelemetryClient sInstance;

    private boolean mDeveloperMode;

    static synchronized void start() {
        if (sInstance == null) {
            sInstance = new TelemetryClient();
        }
    }

    /**
     * @return null until ApplicationInsights.start() has run
     */
    public static synchronized TelemetryClient getInstance() {
        return sInstance;
    }

    void setDeveloperMode(boolean developerMode) {
        mDeveloperMode = developerMode;
    }

    /**
     * Properties are logged only in developer mode, whereas Application Insights sends them either
     * way.
     */
    public void trackEvent(String eventName, Map<String, String> properties) {
        if (mDeveloperMode) {
            Log.d(ApplicationInsights.TAG, eventName + " " + properties);
        } else {
            Log.i(ApplicationInsights.TAG, eventName);
        }
    }
}
