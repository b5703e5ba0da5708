/*
 * Posts the removal of a visit mark for one tag, sending only its id under "TagId" to the unvisit
 * endpoint.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONObject;

public class PostUnVisit extends NetworkPostJsonRequestAsync {

    private String mTagId;

    public PostUnVisit(String tagId, AsyncResponse<String> delegate) {
        super(delegate);

        mTagId = tagId;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_UNVISIT_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        // If building the object throws, the error is logged and null is returned rather than a
        // partial body.
        JSONObject data = null;
        try {
            data = new JSONObject();

            data.put("TagId", mTagId);
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
            data = null;
        }

        return data;
    }

}
