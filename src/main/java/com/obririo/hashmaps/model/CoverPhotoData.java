/*
 * One cover photo entry mapped by Jackson: photo, thumbnail and host page links, attribution text
 * and thumbnail size.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CoverPhotoData {
    public String AttributionText;
    public String HostPageUrl;
    public String PhotoUrl;
    public String PhotoId;
    public String ThumbnailUrl;
    public int ThumbnailHeight;
    public int ThumbnailWidth;
}
