/*
 * Place entity mapped by Jackson with a name, coordinates, id, type code, topics, address and
 * rating.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Entity {
    public static final int TYPE_HASHMAPS = 1;
    public static final int TYPE_SATORI = 2;
    public static final int TYPE_VECTOR = 3;
    public static final int TYPE_BUSINESS = 4;

    public String Name;
    public float Latitude;
    public float Longitude;
    public String Id;
    /**
     * Holds one of the TYPE_ constants declared above.
     */
    public int Type;
    public List<Category> Topics;
    public Address Address;
    public Rating Rating;
}
