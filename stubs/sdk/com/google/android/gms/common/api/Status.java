// Stand-in for Google Play services' Status (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

public final class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Codes of zero and below are successes.
     */
    public boolean isSuccess() {
        return mStatusCode <= CommonStatusCodes.SUCCESS;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
