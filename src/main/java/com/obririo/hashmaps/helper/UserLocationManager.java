/*
 * Supplies the user's location to callers through AsyncResponse as Bing Maps locations.
 * getUserLocation checks that GPS or network location is on, reuses a cached fix younger than ten
 * minutes, and otherwise asks the fused provider for one high-accuracy fix. For each request a
 * LocationCallback races a timeout runnable on the same looper, and whichever runs first stops the
 * other, so the delegate is called once. The latest fix is kept in a static field that all callers
 * share.
 */
package com.obririo.hashmaps.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.network.AsyncResponse;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class UserLocationManager {

    public static final int DISTANCE_FAR_WITHIN_MILES = 300; // miles
    /**
     * How long a request waits for a fix before the delegate receives LOCATION_NOT_FOUND.
     */
    private static final long LOCATION_TIMEOUT_MS = 10_000;
    /**
     * Age limit for reusing the cached fix, measured from the fix's own time: 10 × 60_000 =
     * 600_000 ms.
     */
    private static final long LOCATION_VALID_EXPIRY_MS = 10 * 60_000;  // expire after 10 minutes
    private final FusedLocationProviderClient fusedLocationClient;
    private final LocationManager locationManager;
    private final LocationRequest locationRequest;
    private static Location lastKnownUserLocation;
    private static UserLocationManager instance;

    private UserLocationManager() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(App.getApplication());
        locationManager = (LocationManager) App.getApplication().getSystemService(Context.LOCATION_SERVICE);

        locationRequest = new LocationRequest();
        // An interval of 0 asks for updates as fast as they come; the callback removes itself on
        // its first result, so each request yields a single fix.
        locationRequest.setInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public static UserLocationManager getInstance() {
        if (instance == null) {
            instance = new UserLocationManager();
        }

        return instance;
    }

    public static boolean hasLastKnownUserLocation() {
        return lastKnownUserLocation != null;
    }

    public static com.microsoft.bing.maps.Location getLastKnownUserLocation() {
        return hasLastKnownUserLocation() ? StaticHelpers.toBingLocation(lastKnownUserLocation) : null;
    }

    /**
     * There are three outcomes. If location settings are off, an optional settings dialog is shown
     * and the delegate gets LOCATION_SETTING_DISABLED. If the cache is fresh and forceFix is
     * false, processFinish gets the cached fix at once. Otherwise a new fix is requested; for
     * example, a fix taken 11 minutes ago is 660_000 ms old, over 600_000, so a new one is asked
     * for. A null delegate only skips the callbacks.
     */
    public void getUserLocation(boolean showLocationEnableDialog, boolean forceFix, AsyncResponse<com.microsoft.bing.maps.Location> delegate) {
        if (!isLocationEnabled()) {
            if (showLocationEnableDialog) {
                showAlert();
            }
            if (delegate != null) {
                delegate.processCancel(AsyncResponse.ErrorType.LOCATION_SETTING_DISABLED);
            }
        }
        else if (forceFix || lastKnownUserLocation == null || System.currentTimeMillis() - lastKnownUserLocation.getTime() > LOCATION_VALID_EXPIRY_MS) {
            // The handler and the location updates both use the calling thread's looper, so the
            // timeout runnable and onLocationResult never run at the same time; new Handler()
            // requires that thread to have a looper.
            final Handler timeoutHandler = new Handler();
            final LocationCallback callback = new LocationCallback(timeoutHandler, delegate);
            fusedLocationClient.requestLocationUpdates(locationRequest, callback, Looper.myLooper());

            // With a null delegate no timeout is set, so the request stays open until a result
            // arrives, which then only updates the cache.
            if (delegate != null) {
                // set location timeout
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The location request is removed now; cancel() makes a result already
                        // on its way be ignored, so the delegate is never called twice.
                        fusedLocationClient.removeLocationUpdates(callback);
                        callback.cancel();
                        delegate.processCancel(AsyncResponse.ErrorType.LOCATION_NOT_FOUND);
                    }
                }, LOCATION_TIMEOUT_MS);
            }
        }
        else if (delegate != null) {
            delegate.processFinish(StaticHelpers.toBingLocation(lastKnownUserLocation));
        }
    }

    /**
     * Built on App.currentActivityContext, so an activity must be set; the positive button opens
     * the system location settings and cancel only closes the dialog.
     */
    private void showAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(App.currentActivityContext);
        dialog.setTitle(R.string.location_setting_off_alert_title)
                .setMessage(R.string.location_setting_off_alert)
                .setPositiveButton(R.string.location_setting_off_location_settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                App.currentActivityContext.startActivity(myIntent);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
        dialog.show();
    }

    /**
     * Location counts as enabled if either the GPS or the network provider is on.
     */
    private boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * One instance per request, holding that request's timeout handler and delegate; isCancelled
     * is set once its timeout has fired.
     */
    private class LocationCallback extends com.google.android.gms.location.LocationCallback {
        Handler timeoutHandler;
        AsyncResponse<com.microsoft.bing.maps.Location> delegate;
        boolean isCancelled;

        LocationCallback(Handler timeoutHandler, AsyncResponse<com.microsoft.bing.maps.Location> delegate) {
            this.timeoutHandler = timeoutHandler;
            this.delegate = delegate;
        }

        void cancel() {
            isCancelled = true;
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Removed on every result, so this request never delivers a second fix.
            fusedLocationClient.removeLocationUpdates(this);

            if (!isCancelled) {
                // Clears only this request's timeout handler, so no failure is reported after
                // success and other requests' timeouts are untouched.
                timeoutHandler.removeCallbacksAndMessages(null);
                if (locationResult != null && locationResult.getLastLocation() != null) {
                    // Cached in the static field, so calls within the next ten minutes get it
                    // without a new request.
                    lastKnownUserLocation = locationResult.getLastLocation();
                    if (delegate != null) {
                        delegate.processFinish(StaticHelpers.toBingLocation(lastKnownUserLocation));
                    }
                }
                else if (delegate != null) {
                    delegate.processCancel(AsyncResponse.ErrorType.LOCATION_NOT_FOUND);
                }
            }
        }
    }
}
