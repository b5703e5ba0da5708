// Stand-in for Crashlytics' CrashlyticsCore (com.crashlytics.android.core): writes logged
// exceptions to Android's log unless disabled.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public void logException(Throwable throwable) {
        if (!mDisabled) {
            // The real CrashlyticsCore sends a non-fatal crash report; this stub only writes to
            // the log.
            Log.w("Crashlytics", "logged exception", throwable);
        }
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
