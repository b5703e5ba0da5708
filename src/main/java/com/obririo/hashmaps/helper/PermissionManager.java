/*
 * Runs runtime permission checks against App.currentActivityContext and reports the outcome
 * through Callable callbacks. checkPermission stores the request code and both callbacks in static
 * fields. It then calls allow at once when the permission is held, calls deny when the permission
 * is missing and request is false, or asks the system through requestPermission. The system's
 * answer is passed to onRequestPermissionsResult, which reads those same fields, so only one
 * request can be pending and a new check replaces the earlier callbacks. Exceptions thrown by the
 * callbacks are logged, not propagated.
 */
package com.obririo.hashmaps.helper;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.instrumentation.Instrumentation;

import java.util.concurrent.Callable;

public class PermissionManager {
    public static final int PERMISSION_REQUEST_WRITE_PHOTO = 102;
    public static final int PERMISSION_REQUEST_LOCATION = 105;
    /**
     * A single slot shared by all callers, overwritten on every checkPermission call.
     */
    private static int mPermissionRequestCode;
    private static Callable<Void> mCallbackAllow;
    private static Callable<Void> mCallbackDeny;
    private static boolean mIsRequestingPermission = false;

    public static void checkPermission(int requestedPermissionCode, String permission,
                                       Callable<Void> callbackAllow, Callable<Void> callbackDeny) {
        checkPermission(requestedPermissionCode, permission, true, callbackAllow, callbackDeny);
    }

    public static void checkPermission(int requestedPermissionCode, String permission,
                                       boolean request,
                                       Callable<Void> callbackAllow, Callable<Void> callbackDeny) {
        mPermissionRequestCode = requestedPermissionCode;
        mCallbackAllow = callbackAllow;
        mCallbackDeny = callbackDeny;

        try {
            if (checkIfNoPermission(permission)) {
                if (request)
                    requestPermission(permission, mPermissionRequestCode);
                else if (mCallbackDeny != null) {
                    mCallbackDeny.call();
                }

            } else {
                mCallbackAllow.call();
            }
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }
    }

    public static void requestPermission(String permission, int requestedPermissionCode) {
        ActivityCompat.requestPermissions(App.currentActivityContext,
                new String[]{permission},
                requestedPermissionCode);
        // Set once the system request is issued and cleared when the result arrives;
        // isRequestingPermission exposes it.
        mIsRequestingPermission = true;
    }

    public static boolean checkIfNoPermission(String permission) {
        return ActivityCompat.checkSelfPermission(App.currentActivityContext,
                permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Triggered by callback. Not called if permission has already been granted (very first check)
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  int[] grantResults) {
        mIsRequestingPermission = false;

        try {
            // Only the first grant result is examined, since requestPermission asks for a single
            // permission. An empty array, or a request code other than the stored one, goes to the
            // deny branch.
            if (requestCode == mPermissionRequestCode && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCallbackAllow.call();
            } else {
                if (mCallbackDeny != null)
                    mCallbackDeny.call();
                // The logged label comes from the stored request code, not the requestCode
                // argument: 102 logs "photo", 105 logs "location", and any other code logs null.
                switch (mPermissionRequestCode) {
                    case PermissionManager.PERMISSION_REQUEST_WRITE_PHOTO:
                        Instrumentation.LogPermissionDeniedError("photo");
                        break;
                    case PermissionManager.PERMISSION_REQUEST_LOCATION:
                        Instrumentation.LogPermissionDeniedError("location");
                        break;
                    default:
                        Instrumentation.LogPermissionDeniedError(null);
                        break;
                }
            }
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }
    }

    public static boolean isRequestingPermission() {
        return mIsRequestingPermission;
    }
}
