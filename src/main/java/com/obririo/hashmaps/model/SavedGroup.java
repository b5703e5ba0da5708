/*
 * Jackson-bound description of a group of saved tags, where GroupType takes one of the GROUP_TYPE
 * constants and 0 means unknown.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SavedGroup {

    public static final int GROUP_TYPE_UNKNOWN =0;
    public static final int GROUP_TYPE_ALL = 1;
    public static final int GROUP_TYPE_NEARBY = 2;
    public static final int GROUP_TYPE_TOPIC = 3;
    public static final int GROUP_TYPE_PLACE = 4;

    public int PlaceType;
    public String Name;
    public CoverPhoto CoverPhoto;
    public int CatId = -1;          // stays -1 when the JSON data has no CatId
    public int Count;
    public String PlaceName;
    public int GroupType;
}
