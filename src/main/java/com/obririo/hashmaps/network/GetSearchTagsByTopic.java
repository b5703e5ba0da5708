/*
 * Builds the URL for a page of hash tags in one category, using the category's CatId, the start
 * index and the inherited RESULT_COUNT as page size. Parsing comes from GetHashTags.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.Category;

public class GetSearchTagsByTopic extends GetHashTags {
    private Category mCategory;
    private int mStartIndex;

    public GetSearchTagsByTopic(final Category category, final int startIndex,
            final AsyncResponse delegate) {
        super(delegate);

        mCategory = category;
        mStartIndex = startIndex;
    }

    @Override
    protected String getUrl() {
        return String.format(
                NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.GET_SEARCH_TAGS_BY_TOPIC,
                mCategory.CatId, mStartIndex, RESULT_COUNT);
    }
}
