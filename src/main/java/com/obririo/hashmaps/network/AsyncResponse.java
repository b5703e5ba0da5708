/*
 * Callback contract for the network tasks: one result on success, or an ErrorType on cancellation.
 */
package com.obririo.hashmaps.network;

public interface AsyncResponse<T> {

    /**
     * Error reasons callers can react to, including network, request and location-service
     * failures.
     */
    enum ErrorType {
        NO_NETWORK,
        REQUEST_FAIL,
        LOCATION_NOT_FOUND,
        LOCATION_SETTING_DISABLED,
        LOCATION_PERMISSION_NOT_GRANTED
    }

    void processFinish(T output);
    void processCancel(ErrorType errorType);
}
