/*
 * GETs the category filters from a fixed endpoint and hands parsing to
 * CategoryFilter.parseCategoryFilters.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.CategoryFilter;

import java.util.List;

public class GetFilters extends NetworkGetRequestAsync<Void, Void, List<CategoryFilter>> {

    public GetFilters(AsyncResponse delegate) {
        super(delegate);
    }

    @Override
    protected  String getUrl() {
        return NetworkConstants.GET_FILTERS;
    }

    @Override
    protected List<CategoryFilter> parseStream(String jsonString) {
        // Unlike GetCategories, this declares no checked exception, so any parse failure is
        // handled inside the model parser.
        return CategoryFilter.parseCategoryFilters(jsonString);
    }
}
