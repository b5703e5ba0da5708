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
        return "https://api.example/api/v2/DeleteUserAccount?";
    }

    @Override
    protected JSONObject getData() {
        return null;
    }
}
