/*
 * Posts a sign-out request to its endpoint with no body fields; the class holds no state.
 */
package com.obririo.hashmaps.network;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class SignOut extends NetworkPostJsonRequestAsync {

    public SignOut(AsyncResponse<String> delegate) {
        super(delegate);
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.SIGN_OUT_URL_FORMAT;
    }

    /**
     * Returns null as the body; nothing is read or built.
     */
    @Override
    protected JSONObject getData() throws UnsupportedEncodingException {
        return null;
    }
}
