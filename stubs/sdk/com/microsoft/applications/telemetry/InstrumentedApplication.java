// Stand-in for Aria telemetry's InstrumentedApplication (com.microsoft.applications.telemetry),
// the base class of the app's Application.
package com.microsoft.applications.telemetry;

import android.app.Application;
import android.util.Log;

/**
 * An Application that readies the default telemetry logger when the process starts.
 */
public class InstrumentedApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LogManager.TAG, "telemetry started for " + getPackageName());
        LogManager.getLogger();
    }
}
