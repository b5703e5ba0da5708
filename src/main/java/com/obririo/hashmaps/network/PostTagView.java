/*
 * Posts that the user viewed a tag, sending its id under "TagId". It then turns the server's JSON
 * reply into just its "DateTimeSeen" text before handing it on.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTagView extends NetworkPostJsonRequestAsync {

    private final String mTagId;

    public PostTagView(String tagId, AsyncResponse<String> delegate) {
        super(delegate);

        mTagId = tagId;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_USER_TAG_VIEW_URL_FORMAT;
    }

    @Override
    protected JSONObject getData() {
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

    /**
     * A null result passes through as null, and a reply without "DateTimeSeen" becomes "". A reply
     * that is not JSON fails to parse and is logged, and the raw text is passed on unchanged.
     */
    @Override
    protected void onPostExecute(String result) {
        String viewDate = result;
        try {
            if (result != null)
                viewDate = new JSONObject(result).optString("DateTimeSeen");
        } catch (JSONException e) {
            Instrumentation.LogException(e);
        }

        super.onPostExecute(viewDate);
    }
}
