/*
 * Posts a score event for a tag, nesting the tag id as {"Tag":{"Id":...}} and sending the kind of
 * interaction as a number under "ScoreType".
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONObject;

public class PostViewScoreUpdate extends NetworkPostJsonRequestAsync {

    /**
     * The server receives the ordinal plus one, so Tag is 1, Photo 2, Direction 3 and
     * MoreDescription 4; reordering or inserting constants changes the numbers sent.
     */
    public enum ScoreType {
        Tag,
        Photo,
        Direction,
        MoreDescription
    }

    private String mTagId = null;
    private ScoreType mType;

    public PostViewScoreUpdate(String tagId, ScoreType type, AsyncResponse<String> delegate) {
        super(delegate);

        mTagId = tagId;
        mType = type;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_UPDATE_TAG_SCORE_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        JSONObject data = null;
        try {
            data = new JSONObject();

            JSONObject tag = new JSONObject();
            tag.put("Id", mTagId);
            data.put("Tag", tag);

            // A null type throws here; the exception is logged and null is returned.
            data.put("ScoreType", mType.ordinal() + 1);
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
            data = null;
        }

        return data;
    }
}
