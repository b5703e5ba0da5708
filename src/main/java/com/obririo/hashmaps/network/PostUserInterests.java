/*
 * Posts the user's chosen interest ids to the interests endpoint as a JSON array under
 * "Categories".
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostUserInterests extends NetworkPostJsonRequestAsync {

    private final List<Integer> mInterestsIds;

    public PostUserInterests(List<Integer> interests, AsyncResponse<String> delegate) {
        super(delegate);
        mInterestsIds = interests;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.POST_USER_INTERESTS;
    }

    @Override
    protected JSONObject getData() {
        JSONObject data = null;

        try {
            data = new JSONObject();
            // Each Integer in the list becomes one array element in the same order, so [3, 7] is
            // sent as {"Categories":[3,7]}; an empty list sends an empty array.
            data.put("Categories", new JSONArray(mInterestsIds));
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
            data = null;
        }

        return data;
    }
}
