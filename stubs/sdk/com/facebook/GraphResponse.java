// Stand-in for the Facebook SDK's GraphResponse (com.facebook.GraphResponse).
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError mError;

    GraphResponse(FacebookRequestError error) {
        mError = error;
    }

    /**
     * @return null when the request succeeded
     */
    public FacebookRequestError getError() {
        return mError;
    }
}
