// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): a Fabric kit whose logged
// exceptions go to Android's log through its CrashlyticsCore.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static Crashlytics sInstance;

    private final CrashlyticsCore mCore;

    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    @Override
    protected void onStart(Context context) {
        sInstance = this;
    }

    /**
     * Does nothing until Fabric.with has started a Crashlytics kit.
     */
    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = sInstance;
        if (crashlytics != null) {
            crashlytics.mCore.logException(throwable);
        }
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore != null ? mCore : new CrashlyticsCore.Builder().build());
        }
    }
}
