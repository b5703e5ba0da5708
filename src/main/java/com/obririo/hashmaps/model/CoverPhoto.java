/*
 * Jackson-mapped cover photo payload: a count and a list of photo entries, with unknown keys
 * ignored.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CoverPhoto {
    public int Count;
    public ArrayList<CoverPhotoData> Data;
}
