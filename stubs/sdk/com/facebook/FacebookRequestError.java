// Stand-in for the Facebook SDK's FacebookRequestError (com.facebook.FacebookRequestError).
package com.facebook;

public class FacebookRequestError {
    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
