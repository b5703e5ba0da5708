/*
 * Describes one photo with its URLs, thumbnail size and attribution, filled either by field
 * assignment or from a JSON object; equality rests on photoUrl alone.
 */
package com.obririo.hashmaps.model;

import com.obririo.hashmaps.helper.StaticHelpers;

import org.json.JSONObject;

public class Photo {

    public int type;
    public UserInfo creator;
    public String photoUrl;
    public int index;
    public String thumbnailUrl;
    public int thumbnailWidth;
    public int thumbnailHeight;
    public String hostPageUrl;
    public String attributionText;

    public Photo() {
    }

    /**
     * Missing text keys become empty strings and missing numbers 0; creator is set only when a
     * User object exists. index is not read from JSON and is set only through setIndex.
     */
    public Photo(JSONObject photoData) {
        JSONObject userData = photoData.optJSONObject("User");
        if (userData != null) {
            this.creator = StaticHelpers.getUser(photoData.optJSONObject("User"));
        }
        this.photoUrl = photoData.optString("PhotoUrl");
        this.thumbnailUrl = photoData.optString("ThumbnailUrl");
        this.hostPageUrl = photoData.optString("HostPageUrl");
        this.type = photoData.optInt("Type");
        this.attributionText = photoData.optString("AttributionText");

        this.thumbnailWidth = photoData.optInt("ThumbnailWidth");
        this.thumbnailHeight = photoData.optInt("ThumbnailHeight");
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * equals and hashCode both use only photoUrl, so two photos with the same URL count as one in
     * sets and maps.
     */
    @Override
    public int hashCode() {
        return this.photoUrl.hashCode();
    }

    @Override
    public boolean equals(Object other) {

        if (other instanceof  Photo) {
            return this.photoUrl.equals(((Photo) other).photoUrl);
        }

        return false;
    }
}
