/*
 * Fetches a page of photos for a tag, identified by tag id, offset and next offset. The parsed
 * photos are wrapped together with the server's NextOffsetAddCount in a GetPhotosResponse, and
 * each photo is stamped with a running index that starts at the request offset.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.Photo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that performs internal http get request to get a list of photos from a tag.
 */
public class GetPhotos extends NetworkGetRequestAsync<Void, Void, GetPhotos.GetPhotosResponse> {
    private final String mTagId;
    /**
     * Not final, because parseStream advances it once per parsed photo.
     */
    private int mIndex;
    private final int mNextOffset;

    public GetPhotos(String tag,
                     int offset,
                     int nextOffset,
                     AsyncResponse delegate) {
        super(delegate);

        mTagId = tag;
        mIndex = offset;
        mNextOffset = nextOffset;
    }

    @Override
    protected String getUrl() {
        return String.format(
                NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.GET_PHOTOS,
                mTagId,
                mIndex,
                mNextOffset);
    }

    @Override
    protected GetPhotosResponse parseStream(String stream) throws JSONException {
        JSONObject jsonResponse = new JSONObject(stream);
        int nextOffsetAddCount = 0;

        // NextOffsetAddCount is optional; when it is absent or not an integer, the count stays 0.
        try {
            nextOffsetAddCount = jsonResponse.getInt("NextOffsetAddCount");
        } catch (Exception e) {
            // no value, leave it as is.
        }

        List<Photo> photos = new ArrayList<Photo>();
        // Unlike NextOffsetAddCount, a missing Data array throws a JSONException out of
        // parseStream.
        JSONArray jsonPhotos = jsonResponse.getJSONArray("Data");

        for (int i = 0; i < jsonPhotos.length(); i++) {
            // Indices count on from the offset: an offset of 20 with three photos gives 20, 21 and
            // 22, leaving mIndex at 23.
            Photo photo = new Photo(jsonPhotos.getJSONObject(i));

            // Set index on photos in list so I can keep track.
            photo.setIndex(mIndex++);
            photos.add(photo);
        }

        return new GetPhotosResponse(nextOffsetAddCount, photos);
    }

    /**
     * Inner, non-static class holding the page result; both of its fields are public and mutable.
     */
    public class GetPhotosResponse {
        public int nextOffsetAddCount;
        public List<Photo> photos;

        GetPhotosResponse(int nextOffsetAddCount, List<Photo> photos) {
            this.nextOffsetAddCount = nextOffsetAddCount;
            this.photos = photos;
        }
    }
}
