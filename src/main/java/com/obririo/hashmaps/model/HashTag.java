/*
 * Holds one map tag for display, built either from a Jackson-bound HashTagResponse or straight
 * from a JSONObject. The two constructors fill mostly the same public fields but differ in
 * details: the JSON path builds the entity itself and gives empty strings for missing text, while
 * only the response path reads save and visit counts (HashTagDetail adds them for JSON input).
 * After construction, getEntityPlace builds a place line from the entity address, and
 * getDistanceString compares the tag position with the last known user location. equals and
 * hashCode depend on id alone, so tags with the same id collapse in sets and maps.
 */
package com.obririo.hashmaps.model;

import android.text.TextUtils;

import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.UserLocationManager;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.microsoft.bing.maps.AltitudeReferenceSystem;
import com.microsoft.bing.maps.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HashTag {

    public List<Category> categories;
    public List<Comment> commentList;
    /**
     * Starts at -1, and neither constructor here changes it.
     */
    public int recommendationIndex = -1;
    public String id;
    public Location position;
    public boolean liked;
    public int likeCount;
    public String description;
    public Entity entity;
    /**
     * Taken from the cover photo Count field, separately from how many entries coverPhotoList
     * holds; isShowCollage tests this count, not the list size.
     */
    public int coverPhotoCount;
    public List<Photo> coverPhotoList;
    public UserInfo source;
    public boolean saved;
    public boolean visited;
    public int saveCount;
    public int visitCount;
    /**
     * Stays 0 when the data has no Personalization object.
     */
    public int personalizationType;
    public String title;
    public String dateTimeSeen;
    public String dateTimeSaved;
    public String dateTimeVisited;
    public String attributionUrl;
    public String attributionTitle;
    public String attributionIconUrl;

    // arguments assumed to have data. (not null)
    public HashTag(HashTagResponse tagData) {
        this.id = tagData.Id;
        // Uses the two-argument Location, while the JSON constructor passes altitude 0 with a
        // surface reference.
        this.position = new Location(tagData.Latitude, tagData.Longitude);
        this.description = tagData.Description != null ? tagData.Description : "";

        // An entity is kept only when it has a Name, so readers such as getEntityPlace see null
        // for a nameless entity on this path.
        if (tagData.Entity != null) {
            if (tagData.Entity.Name != null) {
                this.entity = tagData.Entity;
            }
        }

        // Count and list stay at 0 and null unless Data has at least one photo; for example Count
        // 5 with an empty Data leaves coverPhotoCount at 0, so isShowCollage is false.
        if (tagData.CoverPhoto != null && tagData.CoverPhoto.Data != null && !tagData.CoverPhoto.Data.isEmpty()) {
            this.coverPhotoCount = tagData.CoverPhoto.Count;

            this.coverPhotoList = new ArrayList<Photo>();
            for (CoverPhotoData dataPhoto : tagData.CoverPhoto.Data) {
                Photo photo = new Photo();
                photo.photoUrl = dataPhoto.PhotoUrl;
                photo.attributionText =  dataPhoto.AttributionText;
                photo.thumbnailUrl = dataPhoto.ThumbnailUrl;
                photo.hostPageUrl = dataPhoto.HostPageUrl;
                photo.thumbnailWidth = dataPhoto.ThumbnailWidth;
                photo.thumbnailHeight = dataPhoto.ThumbnailHeight;
                this.coverPhotoList.add(photo);
            }
        }

        if (tagData.Source != null) {
            UserInfo userInfo = new UserInfo();
            userInfo.userName = tagData.Source.Name;
            // The response account type is 1-based while values() is 0-based: 1 gives facebook, 2
            // google, 3 microsoft and 4 anonymous, following the enum's declared order.
            userInfo.accountType = UserInfo.AccountType.values()[tagData.Source.AccountType - 1];
            userInfo.userID = tagData.Source.Uid;
            userInfo.externalUserId = tagData.Source.ExternalId;
            this.source = userInfo;
        }

        // Saved and Visited arrive as strings; parseBoolean gives true only for "true" in any
        // letter case, and false for null or any other text.
        this.saved = Boolean.parseBoolean(tagData.Saved);
        this.visited = Boolean.parseBoolean(tagData.Visited);

        this.title = tagData.Title;
        this.dateTimeSeen = tagData.DateTimeSeen;
        this.dateTimeSaved = tagData.DateTimeSaved;
        this.dateTimeVisited = tagData.DateTimeVisited;
        this.attributionUrl = tagData.DescriptionAttribute;
        this.attributionTitle = tagData.AttributionTitle;
        this.attributionIconUrl = tagData.AttributionIconUrl;

        // from personalization
        if (tagData.Personalization != null) {
            this.personalizationType = tagData.Personalization.Type;
        }

        // Save and visit counts stay 0 when their objects are absent; likeCount is not set by this
        // constructor.
        if (tagData.Saves != null) {
            this.saveCount = tagData.Saves.Count;
        }
        if (tagData.Visits != null) {
            this.visitCount = tagData.Visits.Count;
        }
    }

    /**
     * Every read uses an opt method, so a missing key gives a default instead of throwing; any
     * exception that still escapes is logged, keeping the fields assigned before it and leaving
     * later ones at their defaults.
     */
    public HashTag(JSONObject jsonData) {
        try {
            // optDouble returns NaN for a missing or non-numeric coordinate, and that value goes
            // into the Location unchanged.
            double longitude = jsonData.optDouble("Longitude");
            double latitude = jsonData.optDouble("Latitude");

            // optString returns an empty string rather than null for a missing key, so the text
            // fields read this way are non-null when the key is absent.
            this.id = jsonData.optString("Id");

            this.title = jsonData.optString("Title");

            this.description = jsonData.optString("Description");

            this.saved = jsonData.optBoolean("Saved");
            this.visited = jsonData.optBoolean("Visited");
            this.position = new Location(latitude, longitude, 0, AltitudeReferenceSystem.SURFACE);
            this.dateTimeSeen = jsonData.optString("DateTimeSeen");

            this.attributionUrl = jsonData.optString("DescriptionAttribute");
            this.attributionTitle = jsonData.optString("AttributionTitle");
            this.attributionIconUrl = jsonData.optString("AttributionIconUrl");

            // Source is passed even when absent, so StaticHelpers.getUser receives null in that
            // case.
            this.source = StaticHelpers.getUser(jsonData.optJSONObject("Source"));

            // The entity is built field by field here and kept even without a Name, unlike the
            // response path; Address and Rating are attached only when their objects exist.
            JSONObject eData = jsonData.optJSONObject("Entity");
            if (eData != null) {
                Entity entity = new Entity();
                entity.Id = eData.optString("Id");
                entity.Name = eData.optString("Name");
                entity.Latitude = (float)eData.optDouble("Latitude");
                entity.Longitude = (float)eData.optDouble("Longitude");
                entity.Type = eData.optInt("Type");
                JSONObject addressData = eData.optJSONObject("Address");
                if (addressData != null) {
                    Address address = new Address();
                    address.Area = addressData.optString("Area");
                    address.Locality = addressData.optString("Locality");
                    address.Region = addressData.optString("Region");
                    address.Country = addressData.optString("Country");
                    address.AddressText = addressData.optString("AddressText");
                    entity.Address = address;
                }
                JSONObject rating = eData.optJSONObject("Rating");
                if (rating != null) {
                    Rating r = new Rating();
                    r.RatingValue = rating.optDouble("RatingValue");
                    r.BestRating = rating.optInt("BestRating");
                    r.RatingCount = rating.optInt("RatingCount");
                    r.PublisherName = rating.optString("PublisherName");
                    r.Url = rating.optString("Url");
                    entity.Rating = r;
                }

                this.entity = entity;
            }

            JSONObject cPhoto = jsonData.optJSONObject("CoverPhoto");
            if (cPhoto != null) {
                // Count defaults to 0, and the list is parsed from Data separately, so the two are
                // not compared.
                this.coverPhotoCount = cPhoto.optInt("Count", 0);
                this.coverPhotoList = parsePhotoList(cPhoto);
            }

            JSONObject personalization = jsonData.optJSONObject("Personalization");
            if (personalization != null) {
                this.personalizationType = personalization.optInt("Type");
            }

        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }
    }

    /**
     * Neither constructor here sets likeCount; HashTagDetail fills it from Likes, so on other tags
     * it stays 0 unless assigned directly.
     */
    public int getLikeCount() {
        return this.likeCount;
    }

    public int getSaveCount() {
        return this.saveCount;
    }

    public int getVisitCount() {
        return this.visitCount;
    }

    /**
     * Builds one Photo per Data entry, in array order; a missing Data gives an empty list rather
     * than null. An entry that is not a JSON object fails the cast and the exception ends the
     * whole list, which the JSON constructor then catches.
     */
    protected List<Photo> parsePhotoList(JSONObject coverPhotoData) throws JSONException {
        List<Photo> photoList = new ArrayList<>();

        JSONArray data= coverPhotoData.optJSONArray("Data");

        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject photoData = (JSONObject) data.get(i);
                Photo photo = new Photo(photoData);
                photoList.add(photo);
            }
        }
        return photoList;
    }

    /**
     * Returns an empty string when there is no entity or address, or when Area, Locality and
     * Region are all null. Otherwise it takes Area if non-empty, else Locality, then adds Region
     * and, outside the US, Country. Example: Area "", Locality "Springfield", Region "Ohio",
     * Country "US" gives "Springfield, Ohio"; Area "Old Town", Region "Bavaria", Country "Germany"
     * gives "Old Town, Bavaria, Germany".
     */
    public String getEntityPlace() {
        if (null == entity) return "";

        if (null == entity.Address) return "";
        if (null== entity.Address.Area && null == entity.Address.Locality && null == entity.Address.Region) return "";   // there must be some place data for the tag.

        String locationText;

        if (entity.Address.Area != null && !entity.Address.Area.isEmpty()) {
            // show entity area
            locationText = entity.Address.Area;
        } else {
            // no entity area, use locality
            locationText = entity.Address.Locality;
        }

        // add the region, after a comma if there is an area or locality; an empty or missing
        // part adds nothing.
        locationText = TextUtils.isEmpty(locationText) ? entity.Address.Region
                : TextUtils.isEmpty(entity.Address.Region) ? locationText : locationText + ", " + entity.Address.Region;

        // isInsideUS treats a null or empty country as inside, so in that case no country part is
        // added.
        if (!isInsideUS()) {
            // add country when entity is outside US.
            locationText =  locationText + ", " + entity.Address.Country;
        }

        return locationText;
    }

    /**
     * Compares case-insensitively with both "United States" and "US"; any other spelling, such as
     * "USA", counts as outside.
     */
    private boolean isInsideUS() {
        return null == entity.Address.Country || entity.Address.Country.isEmpty()
                || entity.Address.Country.equalsIgnoreCase("United States")
                || entity.Address.Country.equalsIgnoreCase("US");
    }

    /**
     * Read only by getDistanceString; 0.000621 is the miles-per-meter factor, so 1000 m gives
     * 0.621 miles.
     */
    private double getDistance() {
        // Meters to miles; 301 when the user location is unknown
        return UserLocationManager.hasLastKnownUserLocation() ? StaticHelpers.distance(UserLocationManager.getLastKnownUserLocation(), this.position) * 0.000621 : 301;
    }

    /**
     * Returns null, not an empty string, when the user location is unknown or the tag is farther
     * than DISTANCE_FAR_WITHIN_MILES; a distance exactly at the limit still gets text. The text
     * itself comes from StaticHelpers, not from getDistance.
     */
    public String getDistanceString() {
        return (UserLocationManager.hasLastKnownUserLocation() && !(this.getDistance() > UserLocationManager.DISTANCE_FAR_WITHIN_MILES)) ? StaticHelpers.getDistanceTextFromUser(this.position) : null;
    }

    /**
     * Two tags are equal when their ids match, whatever their other fields; this pairs with
     * hashCode, which also reads only id.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == null)
            return false;
        if (other instanceof HashTag)
            return this.id.equals(((HashTag) other).id);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;

        // A null id hashes to 31, the same as an id whose own hash is 0.
        return prime + (null == this.id ? 0 : this.id.hashCode());
    }

    /**
     * Uses the reported cover photo count: 2 or more shows a collage, and 0 or 1 does not.
     */
    public boolean isShowCollage() {
        return coverPhotoCount > 1;
    }

    public boolean isOutingsStory() {
        // A tag whose response had no description attribute has a null attributionUrl.
        return this.attributionUrl != null && this.attributionUrl.startsWith("https://outingsapp.com");
    }
}
