/*
 * Builds the request URL for fetching hash tags around a point. The location's latitude and
 * longitude and the search radius fill the GET_TAGS_NEAR_ME format, and any category filters are
 * then appended. Response parsing is left to GetHashTags.
 */
package com.obririo.hashmaps.network;

import com.microsoft.bing.maps.Location;

import java.util.Set;

/**
 * Class that performs internal http get request to get a list of tags nearby the current location.
 */
public class GetNearMeTags extends GetHashTags {

    private final int mSearchRadius;
    private final Location mLocation;
    private final Set<Integer> mCatIds;

    public GetNearMeTags(final int searchRadius,
                        final Location location,
                        final Set<Integer> catIds,
                        final AsyncResponse delegate) {
        super(delegate);

        mSearchRadius = searchRadius;
        mLocation = location;
        mCatIds = catIds;
    }

    @Override
    protected String getUrl() {
        // Formatting uses DEFAULT_LOCALE instead of the device locale, so the coordinates and
        // radius render the same way on every device.
        final StringBuilder url = new StringBuilder(String.format(
                NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.GET_TAGS_NEAR_ME,
                mLocation.getLatitudeInDegrees(),
                mLocation.getLongitudeInDegrees(),
                mSearchRadius));

        // A null set means no category filter. Otherwise each id adds its own catId parameter, in
        // the set's iteration order; for example, {3, 7} appends &catId=3&catId=7.
        if (mCatIds != null) {
            for (final Integer catId : mCatIds) {
                url.append("&catId=" + catId);
            }
        }

        return url.toString();
    }

}
