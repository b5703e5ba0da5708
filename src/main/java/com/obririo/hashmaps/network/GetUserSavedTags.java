/*
 * Builds the request URL for one saved group's tags by picking a query template from the group's
 * GroupType, filling it with RESULT_COUNT and the group's own fields, then appending an optional
 * beforeDateTime filter. The four-argument constructor passes a null Location, but the GroupType 2
 * template reads latitude and longitude from mLocation, so groups of that type must come through
 * the five-argument constructor with a location.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.SavedGroup;
import com.microsoft.bing.maps.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GetUserSavedTags extends GetHashTags {
    private final SavedGroup mSavedGroup;
    private final String mBeforeDateTime;
    private final int mSearchRadius;
    private final Location mLocation;

    public GetUserSavedTags(SavedGroup savedGroup, String beforeDateTime, int searchRadius, AsyncResponse delegate) {
        this(savedGroup, beforeDateTime, searchRadius, null, delegate);
    }

    public GetUserSavedTags(SavedGroup savedGroup, String beforeDateTime, int searchRadius, Location location, AsyncResponse delegate) {
        super(delegate);
        mSavedGroup = savedGroup;
        mBeforeDateTime = beforeDateTime;
        mSearchRadius = searchRadius;
        mLocation = location;
    }

    @Override
    protected String getUrl() {
        try {
            String url;

            // Type 1 is the plain list, 2 filters by mSearchRadius around mLocation, 3 by CatId
            // and 4 by PlaceName and PlaceType; any other value starts from an empty string.
            switch (mSavedGroup.GroupType) {
                case 1:
                    url = String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.GET_USER_SAVED_TAGS, RESULT_COUNT);
                    break;
                case 2:
                    url = String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.GET_USER_SAVED_TAGS_NEAR_ME, mLocation.getLatitudeInDegrees(), mLocation.getLongitudeInDegrees(), mSearchRadius, RESULT_COUNT);
                    break;
                case 3:
                    url = String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.GET_USER_SAVED_TAGS_BY_TOPIC, mSavedGroup.CatId, RESULT_COUNT);
                    break;
                case 4:
                    // PlaceName is UTF-8 URL-encoded so spaces and reserved characters stay inside
                    // their query value; this call is what declares the exception that makes the
                    // method return "".
                    url = String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.GET_USER_SAVED_TAGS_BY_PLACE, URLEncoder.encode(mSavedGroup.PlaceName, "UTF-8"), mSavedGroup.PlaceType, RESULT_COUNT);
                    break;
                default:
                    url = "";
            }

            if (mBeforeDateTime != null) {
                url += "&beforeDateTime=" + mBeforeDateTime;
            }

            return url;
        } catch (UnsupportedEncodingException e) {
            Instrumentation.LogException(e);
        }

        return "";
    }
}
