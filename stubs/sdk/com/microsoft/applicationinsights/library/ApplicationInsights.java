// Stand-in for Application Insights' ApplicationInsights (com.microsoft.applicationinsights.library):
// sets up the TelemetryClient, which writes events to Android's log.
package com.microsoft.applicationinsights.library;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class ApplicationInsights {
    static final String TAG = "ApplicationInsights";

    private static String sInstrumentationKey;

    /**
     * @param application may be null; only events tracked by hand are sent then
     */
    public static void setup(Context context, Application application, String instrumentationKey) {
        sInstrumentationKey = instrumentationKey;
    }

    public static void start() {
        TelemetryClient.start();
        Log.i(TAG, "started with key " + sInstrumentationKey);
    }

    public static void setDeveloperMode(boolean developerMode) {
        TelemetryClient.getInstance().setDeveloperMode(developerMode);
    }
}
