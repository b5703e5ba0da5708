/*
 * Tracks and reports network availability. As a BroadcastReceiver it recomputes the static
 * hasConnection flag on each broadcast and toggles the error bar of App.currentActivityContext.
 * The static helpers read that same flag. showAlertIfNoInternet uses the cached value without
 * refreshing it, so testConnection or checkConnection must run first for a fresh answer. The
 * no-internet dialog is created lazily, stored on the current activity and reused until that
 * activity changes.
 */
package com.obririo.hashmaps.network;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * Handles network connection related tasks.
 */

public class ConnectionManager extends BroadcastReceiver {

    /**
     * Shared cached result of the last testConnection call; it stays false until the first check
     * or broadcast.
     */
    public static boolean hasConnection = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Refreshes the flag before choosing which bar to show, so the UI matches the state the
        // broadcast reports.
        testConnection();

        if (App.currentActivityContext != null) {
            if (hasConnection) {
                App.currentActivityContext.hideErrorBar();
            } else {
                App.currentActivityContext.showErrorBar(AsyncResponse.ErrorType.NO_NETWORK);
            }
        }
    }

    /**
     * Returns true whenever the cached flag says offline and an activity exists, even if the
     * dialog was already visible; the error is logged on each such call.
     */
    public static boolean showAlertIfNoInternet () {
        boolean showingAlert = false;
        if (!ConnectionManager.hasConnection && App.currentActivityContext != null) {
            // Builds the dialog only once per activity, so repeated calls don't stack dialogs.
            if (App.currentActivityContext.noInternetDialog == null) {
                AlertDialog.Builder adb = new AlertDialog.Builder(App.currentActivityContext);
                adb.setTitle(R.string.no_connection_title)
                   .setMessage(R.string.no_connection_message)
                   .setPositiveButton(R.string.no_connection_wifi_button, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                App.currentActivityContext.startActivity(myIntent);
                             }
                        }
                    )
                   .setCancelable(false);

                App.currentActivityContext.noInternetDialog = adb.create();
                App.currentActivityContext.noInternetDialog.setOnKeyListener (new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            App.currentActivityContext.noInternetDialog.dismiss();
                        }
                        // Returns true for every key, consuming it; only BACK also dismisses the
                        // dialog.
                        return true;
                    }
                });
            }
            // Guards against calling show() on a dialog that is already visible.
            if (!App.currentActivityContext.noInternetDialog.isShowing()) {
                    App.currentActivityContext.noInternetDialog.show();
            }
            showingAlert = true;
            Instrumentation.LogError(EventPropertyValue.no_network);
        }
        return showingAlert;
    }

    /**
     * No-op when there is no activity, no dialog has been built, or it is already hidden.
     */
    public static void dismissNoInternetDialog() {
        if (App.currentActivityContext != null && App.currentActivityContext.noInternetDialog != null) {
            if (App.currentActivityContext.noInternetDialog.isShowing()) {
                    App.currentActivityContext.noInternetDialog.dismiss();
            } 
        }
    }

    public static void testConnection () {
        ConnectivityManager cm =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo() is null with no default network; a network still connecting
        // counts as connected here.
        hasConnection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
    
    /**
     * Same as testConnection but also returns the fresh value.
     */
    public static boolean checkConnection () {
       testConnection();
       return hasConnection;
    }

    public static NetworkInfo getNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Stricter than testConnection: it needs isConnected(), so a network still connecting returns
     * false, and the link type must also pass isConnectionFast.
     */
    public static boolean isConnectedFast(Context context){
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && isConnectionFast(info.getType(),info.getSubtype()));
    }

    /**
     * Check if there is fast connectivity
     */
    public static boolean isConnectionFast(int type, int subType){
        // Wi-Fi always counts as fast; for mobile, the 2G-class subtypes (1xRTT, CDMA, EDGE, GPRS,
        // iDEN) return false and 3G/4G ones return true.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                // Subtypes not listed, e.g. unknown or newer ones, count as slow.
                default:
                    return false;
            }
        } else {
            // Any other network type, for example Ethernet or Bluetooth, also counts as slow.
            return false;
        }
    }

    public static boolean isAirplaneModeOn() {
        // The default of 0 treats a missing setting as airplane mode off.
        return Settings.Global.getInt(App.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
