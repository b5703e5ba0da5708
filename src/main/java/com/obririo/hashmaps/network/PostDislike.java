/*
 * Sends a dislike for a tag by posting a JSON body holding only the tag id and the source user id
 * to the dislike endpoint; the delegate receives the raw response string unchanged.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.HashTag;

import org.json.JSONObject;

/**
 * Post dislike to a user story.
 */
 public class PostDislike extends NetworkPostJsonRequestAsync {

    // current tag
    private HashTag mTag = null;

    // constructor
    public PostDislike(HashTag tag, AsyncResponse<String> delegate) {
        super(delegate);
        mTag = tag;
    }

    protected String getUrl() {
        return NetworkConstants.POST_DISLIKE_URL_FORMAT;
    }

    protected JSONObject getData() {
        JSONObject data = null;

        try {
            data = new JSONObject();
            // If building fails (for example because the source is null), the exception is logged
            // and null is returned, so the base class posts an empty body.
            data.put("TagId", mTag.id);
            data.put("SourceUid", mTag.source.userID);
        } catch (Exception e) {
            data = null;
            Instrumentation.LogException(e);
        }
        return data;
    }
}
