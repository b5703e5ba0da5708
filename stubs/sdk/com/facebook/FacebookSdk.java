// Stand-in for the Facebook SDK's FacebookSdk (com.facebook.FacebookSdk).
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static String sApplicationId;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static void sdkInitialize(Context context) {
        // This only logs; the real call also reads the application id from the app's manifest.
        Log.i("FacebookSdk", "initialized for application " + sApplicationId);
    }
}
