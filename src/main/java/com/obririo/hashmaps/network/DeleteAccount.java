/*
 * POSTs to the account-deletion endpoint with no body, for the current signed-in user.
 */
package com.obririo.hashmaps.network;

import org.json.JSONObject;

/**
 * Delete the current logged-in user's account.
 */

public class DeleteAccount extends NetworkPostJsonRequestAsync {

    public DeleteAccount(AsyncResponse<String> delegate) {
        super(delegate);
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.DELETE_ACCOUNT_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        // No JSON body; the URL alone identifies the action.
        return null;
    }
}
