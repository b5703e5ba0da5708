/*
 * Registers this device's Firebase push token with the backend. A token refresh, or a direct call
 * to registerDevice, reads the current token. Only when no registration ID is saved yet does it
 * store that token through LocalStorage and send it with RegisterDevice. A non-null server reply
 * logs the anonymous sign-in and register_device events, then sends a local broadcast. A null
 * reply or a cancel shows the restart dialog.
 */
package com.obririo.hashmaps.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.instrumentation.Event;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.UserInfo;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.RegisterDevice;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DeviceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        registerDevice();
    }

    public static void registerToServer(String token) {
        new RegisterDevice(token, new AsyncResponse<String>() {
            @Override
            public void processFinish(String result) {
                // A null result counts as failure and goes down the same path as a cancelled
                // request.
                if (result != null) {
                    Instrumentation.LogSignedInEvent(UserInfo.AccountType.anonymous);
                    Instrumentation.LogEvent(Event.register_device);
                    sendDeviceRegisteredBroadcast();
                } else {
                    processCancel(null);
                }
            }

            @Override
            public void processCancel(ErrorType type) {
                StaticHelpers.showRestartDialog();
            }
        }).executeRequest();
    }

    //To register the device token for push notification
    public static void registerDevice() {
        String token = FirebaseInstanceId.getInstance().getToken();
        //Just checking for null, can check if token was changed instead and then call this code again
        if (LocalStorage.getRegistrationId() == null) {
            LocalStorage.storeRegistrationId(token);
            //Send registration to server
            registerToServer(token);
        }
    }

    private static void sendDeviceRegisteredBroadcast() {
        // The broadcast action is RegisterDevice's simple class name, so any receiver must
        // register for that exact string to learn that registration finished.
        LocalBroadcastManager.getInstance(App.getContext())
                .sendBroadcast(new Intent(RegisterDevice.class.getSimpleName()));
    }
}
