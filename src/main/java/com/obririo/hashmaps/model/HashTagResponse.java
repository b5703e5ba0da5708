/*
 * Plain target for Jackson binding of a tag response, with public fields named after the JSON keys
 * and unknown keys ignored; the HashTag constructor copies selected fields out of it.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HashTagResponse {

    public String Id;
    public double Latitude;
    public double Longitude;
    public String Description;
    public String DateAdded;
    public Entity Entity;
    public CoverPhoto CoverPhoto;
    /**
     * Kept as strings; HashTag turns them into booleans with Boolean.parseBoolean.
     */
    public String Saved;
    public String Visited;
    public String DateTimeSeen;
    public CountData Saves;
    public CountData Likes;
    public CountData Comments;
    public String Liked;
    public String SecondaryTags;
    public UserData Source;
    public CountData Photos;
    public int Score;
    public String Category;
    public String DescriptionAttribute;
    public CountData Visits;
    public Personalization Personalization;
    public String Title;
    public String Name;
    public String StartDate;
    public String EndDate;
    public String DateTimeVisited;
    public String DateTimeSaved;
    public String AttributionTitle;
    public String AttributionIconUrl;

}
