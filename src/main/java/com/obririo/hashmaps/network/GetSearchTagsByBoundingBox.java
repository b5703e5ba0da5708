/*
 * Builds the URL for hash tags inside a map rectangle, filling the format with the box edges and
 * appending optional category filters. Parsing comes from GetHashTags.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.HashTag;
import com.microsoft.bing.maps.GeoboundingBox;

import java.util.List;
import java.util.Set;

public class GetSearchTagsByBoundingBox extends GetHashTags {
    private final GeoboundingBox mBoundingBox;
    private final Set<Integer> mCatIds;

    public GetSearchTagsByBoundingBox(final GeoboundingBox boundingBox,
                                      final Set<Integer> catIds,
                                      final AsyncResponse<List<HashTag>> asyncResponse) {
        super(asyncResponse);

        mBoundingBox = boundingBox;
        mCatIds = catIds;
    }

    @Override
    protected String getUrl() {
        // Edges are passed as south, west, north, east, which is the order the
        // GET_SEARCH_TAGS_BY_BOUNDING_BOX placeholders must match.
        final StringBuilder url = new StringBuilder(String.format(
                NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.GET_SEARCH_TAGS_BY_BOUNDING_BOX,
                mBoundingBox.south,
                mBoundingBox.west,
                mBoundingBox.north,
                mBoundingBox.east));

        // A null set means no category filter; otherwise each id in the set adds one catId
        // parameter.
        if (mCatIds != null) {
            for (final Integer catId : mCatIds) {
                url.append("&catId=" + catId);
            }
        }

        return url.toString();
    }

}
