/*
 * Reuses the registration body and reply handling of RegisterDevice, but posts the same device id
 * to the refresh endpoint instead.
 */
package com.obririo.hashmaps.network;

public class RefreshDevice extends RegisterDevice {

    public RefreshDevice(String deviceId, AsyncResponse<String> delegate) {
        super(deviceId, delegate);
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_REFRESH_DEVICE;
    }
}
