/*
 * Builds the URL for a page of hash tags in one category around a location. Parsing is inherited
 * from GetHashTags.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.Category;
import com.microsoft.bing.maps.Location;

public class GetSearchTagsByTopicNearMe extends GetHashTags {
    private final Category mCategory;
    private final Location mLocation;
    private final int mSearchRadius;
    private final int mStartIndex;

    public GetSearchTagsByTopicNearMe(final Category category, final int searchRadius,
            final Location location, final int startIndex, final AsyncResponse delegate) {
        super(delegate);

        mCategory = category;
        mSearchRadius = searchRadius;
        mStartIndex = startIndex;
        mLocation = location;
    }

    @Override
    protected String getUrl() {
        // Arguments fill GET_SEARCH_TAGS_BY_TOPIC_NEAR_ME in the order category id, latitude,
        // longitude, radius, start index, page size. Note that the constructor takes the radius
        // before the location, a different order.
        return String
                .format(NetworkConstants.DEFAULT_LOCALE,
                        NetworkConstants.GET_SEARCH_TAGS_BY_TOPIC_NEAR_ME,
                        mCategory.CatId, mLocation.getLatitudeInDegrees(),
                        mLocation.getLongitudeInDegrees(), mSearchRadius, mStartIndex, RESULT_COUNT);
    }
}
