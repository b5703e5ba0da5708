/*
 * GETs one tag by id and parses the JSON object response into a HashTagDetail, returned as a
 * HashTag.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.HashTagDetail;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs get tag api call on a specific tag. Returns a HashTag object.
 */
public class GetHashTagById extends NetworkGetRequestAsync<Void, Void, HashTag> {

    private String mTagId;

    public GetHashTagById(String tagId, AsyncResponse<HashTag> delegate) {
        super(delegate);
        mTagId = tagId;
    }

    @Override
    protected String getUrl() {
        return String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.GET_TAG_BY_ID_URL_FORMAT, mTagId);
    }

    @Override
    protected HashTag parseStream(String stream) throws JSONException {
        // Invalid JSON throws JSONException to the caller instead of returning null.
        JSONObject rootObj = new JSONObject(stream);
        HashTag tag = new HashTagDetail(rootObj);
        // Ensures an empty comment list instead of null, so callers can iterate or add comments
        // without a null check.
        if (tag.commentList == null) {
            tag.commentList =  new ArrayList<>();
        }

        return tag;
    }
}
