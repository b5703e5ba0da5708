/*
 * Posts a like for a tag, sending the tag's id under "TagId" and the user id of its source under
 * "SourceUid".
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.HashTag;

import org.json.JSONObject;

public class PostLike extends NetworkPostJsonRequestAsync {

    private HashTag mTag = null;

    public PostLike(HashTag tag, AsyncResponse<String> delegate) {
        super(delegate);

        mTag = tag;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_LIKE_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        // If the tag or its source is null, the resulting exception is logged and null is returned
        // instead of a partial body.
        JSONObject data = null;
        try {
            data = new JSONObject();

            data.put("TagId", mTag.id);

            data.put("SourceUid", mTag.source.userID);
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
            data = null;
        }

        return data;
    }

}
