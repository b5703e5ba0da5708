/*
 * Jackson-bound rating of an entity, which HashTag also fills field by field from JSON.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rating {
    public double RatingValue;
    public int BestRating;
    public int RatingCount;
    public String PublisherName;
    public String Url;
}
