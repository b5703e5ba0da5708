/*
 * Searches hash tags for a place, choosing between two endpoints. A place with an EntityId is
 * queried by that id; otherwise it is queried by its URL-encoded name and type, plus region and
 * country when present. The start index, result count and category filters page and narrow the
 * query. After the inherited parser builds the tag list, an optional tag id is removed from it, so
 * a caller can exclude one known tag from the results.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.Place;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONException;

/**
 * Class that performs internal http get request to get a list of tags by the given place.
 */
public class GetSearchTagsByPlace extends GetHashTags {
    private final Place mPlace;
    private final int mStartIndex;
    private final int mResultCount;
    /**
     * Id of the tag to drop from the results; null keeps every tag.
     */
    private final String mTagId;
    private final Set<Integer> mCatIds;

    public GetSearchTagsByPlace(
            final Place place,
            final int startIndex,
            final Set<Integer> catIds,
            final AsyncResponse delegate) {
        // Paged search with filters, using no excluded tag and the inherited RESULT_COUNT as the
        // page size.
        this(place, null, startIndex, RESULT_COUNT, catIds, delegate);
    }

    /**
     * Used for getting by entity and skipping self.
     */
    public GetSearchTagsByPlace(
            final Place place,
            final String tagId,
            final int resultCount,
            final AsyncResponse delegate) {
        // Always starts at index 0 and applies no category filter.
        this(place, tagId, 0, resultCount, null, delegate);
    }

    public GetSearchTagsByPlace(
            final Place place,
            final String tagId,
            final int startIndex,
            final int resultCount,
            final Set<Integer> catIds,
            final AsyncResponse delegate) {
        super(delegate);
        mPlace = place;
        mStartIndex = startIndex;
        mResultCount = resultCount;
        mTagId = tagId;
        mCatIds = catIds;
    }

    @Override
    protected String getUrl() {
        try {
            // A null place skips URL building, and the method returns an empty string.
            if (mPlace != null) {
                final StringBuilder url;
                // EntityId takes priority: when it is set, the name, type, region and country are
                // ignored.
                if (mPlace.EntityId != null) {
                    url = new StringBuilder(
                            String.format(
                                    NetworkConstants.DEFAULT_LOCALE,
                                    NetworkConstants.GET_SEARCH_TAGS_BY_ENTITY,
                                    mPlace.EntityId,
                                    mStartIndex,
                                    mResultCount));
                } else {
                    // The free-text parts are URL-encoded as UTF-8 so that spaces and punctuation
                    // in names survive the query string. The numeric type and indexes are not
                    // encoded.
                    url = new StringBuilder(
                            String.format(
                                    NetworkConstants.DEFAULT_LOCALE,
                                    NetworkConstants.GET_SEARCH_TAGS_BY_PLACE,
                                    URLEncoder.encode(mPlace.Name, "UTF-8"),
                                    mPlace.Type,
                                    mStartIndex,
                                    mResultCount));

                    // Region and country are sent only when they are non-empty.
                    if (mPlace.Region != null && !mPlace.Region.isEmpty()) {
                        url.append("&placeRegion=" + URLEncoder.encode(mPlace.Region, "UTF-8"));
                    }

                    if (mPlace.Country != null && !mPlace.Country.isEmpty()) {
                        url.append("&placeCountry=" + URLEncoder.encode(mPlace.Country, "UTF-8"));
                    }
                }

                if (mCatIds != null) {
                    for (final Integer catId : mCatIds) {
                        url.append("&catId=" + catId);
                    }
                }

                return url.toString();
            }
        } catch (UnsupportedEncodingException ex) {
            // Java guarantees UTF-8 support, so this path is not expected to run; if it does, the
            // method falls through to the empty string.
            Instrumentation.LogException(ex);
        }

        return "";
    }

    @Override
    protected List<HashTag> parseStream(String stream) throws JSONException, ParseException {
        List<HashTag> allTags = super.parseStream(stream);

        // remove the tag with the given id from the results.
        if (mTagId != null) {
            // Removing through the ListIterator avoids the ConcurrentModificationException that
            // removing from the list inside a for-each loop would raise. Every matching tag is
            // removed, not only the first.
            ListIterator<HashTag> iter = allTags.listIterator();
            while (iter.hasNext()) {
                final HashTag item = iter.next();
                if (item.id.equals(mTagId)) {
                    iter.remove();
                }
            }
        }

        return allTags;
    }
}
