// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starts the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric sInstance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        // Unlike Fabric, later calls start their kits too.
        for (Kit kit : kits) {
            kit.onStart(context);
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
        return sInstance;
    }
}
