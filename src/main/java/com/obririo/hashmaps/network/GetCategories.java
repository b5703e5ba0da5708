/*
 * GETs the category list from a fixed endpoint and hands parsing to Category.parseCategories.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.Category;

import java.util.List;

import org.json.JSONException;

public class GetCategories extends NetworkGetRequestAsync<Void, Void, List<Category>> {

    public GetCategories(AsyncResponse delegate) {
        super(delegate);
    }

    @Override
    protected  String getUrl() {
        return NetworkConstants.GET_CATEGORIES;
    }

    @Override
    protected List<Category> parseStream(String jsonString) throws JSONException {
        // A JSONException from the parser propagates out of parseStream.
        return Category.parseCategories(jsonString);
    }
}
