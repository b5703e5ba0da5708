/*
 * POSTs an abuse report for a tag, sending the tag id wrapped in a nested Tag object.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONObject;

/**
 * Sends flag tag request for abuse reporting.
 */
public class FlagTag extends NetworkPostJsonRequestAsync {

    private String mTagId;

    public FlagTag(String tagId, AsyncResponse delegate) {
        super(delegate);
        mTagId = tagId;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.FLAG_TAG_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
        JSONObject data = null;

        try {
            // Resulting shape: {"Tag":{"Id":tagId}}, the same nesting FlagPhoto uses.
            data = new JSONObject();
            JSONObject tag = new JSONObject();
            tag.put("Id", mTagId);
            data.put("Tag", tag);
        } catch (Exception e) {
            // A build failure is logged and turned into a null body.
            Instrumentation.LogException(e);
            data = null;
        }

        return data;
    }
}
