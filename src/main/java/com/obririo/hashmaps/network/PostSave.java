/*
 * Posts a save for one tag: getUrl names the save endpoint and getData sends only the tag id under
 * "TagId".
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONObject;

public class PostSave extends NetworkPostJsonRequestAsync {

    private String mTagId;

    public PostSave(String tagId, AsyncResponse<String> delegate) {
        super(delegate);

        mTagId = tagId;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_SAVE_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        // Any exception while filling the object is logged and null is returned, so the caller
        // never receives a half-built body.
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
