/*
 * Builds the URL for a paged query of hash tags near a location. The URL is filled from the
 * coordinates, radius and start index, with an optional beforeDateTime bound and optional category
 * filters appended. Parsing of the response is inherited from GetHashTags.
 */
package com.obririo.hashmaps.network;

import com.microsoft.bing.maps.Location;

import java.util.Set;

public class GetNearMeTagsSeen extends GetHashTags {
    /**
     * Optional; when it is null, no beforeDateTime parameter is sent.
     */
    private final String mBeforeDateTime;
    private final int mStartIndex;
    private final int mSearchRadius;
    private final Location mLocation;
    private final Set<Integer> mCatIds;

    public GetNearMeTagsSeen(final String beforeDateTime,
                         final int startIndex,
                         final int searchRadius,
                         final Location location,
                         final Set<Integer> catIds,
                         final AsyncResponse delegate) {
        super(delegate);
        mBeforeDateTime = beforeDateTime;
        mStartIndex = startIndex;
        mSearchRadius = searchRadius;
        mLocation = location;
        mCatIds = catIds;
    }

    @Override
    protected String getUrl() {
        // Arguments go into GET_TAGS_NEAR_ME_SEEN in the order latitude, longitude, radius, start
        // index, so the format's placeholders must follow that order.
        final StringBuilder url = new StringBuilder(String.format(
                NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.GET_TAGS_NEAR_ME_SEEN,
                mLocation.getLatitudeInDegrees(),
                mLocation.getLongitudeInDegrees(),
                mSearchRadius,
                mStartIndex));

        if (mBeforeDateTime != null) {
            url.append("&beforeDateTime=" + mBeforeDateTime);
        }

        // Each category id becomes a separate catId parameter, and a null set sends none.
        if (mCatIds != null) {
            for (final Integer catId : mCatIds) {
                url.append("&catId=" + catId);
            }
        }

        return url.toString();
    }
}
