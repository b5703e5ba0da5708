/*
 * Posts that the user visited a tag, sending only the tag id under "TagId" to the visit endpoint.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONObject;

public class PostVisit extends NetworkPostJsonRequestAsync {

    private String mTagId;

    public PostVisit(String tagId, AsyncResponse<String> delegate) {
        super(delegate);

        mTagId = tagId;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_VISIT_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        // Any exception while building is logged and null is returned instead of the body.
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
