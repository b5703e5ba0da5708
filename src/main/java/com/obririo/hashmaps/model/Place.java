/*
 * Represents a searchable place, either bound from a JSON array by Jackson or built from an entity
 * address or an entity. Type holds one of the constants AREA through ENTITY. Equality, hashing and
 * ordering all combine Displayname with Type, and getDisplayName supplies the name used by search.
 */
package com.obririo.hashmaps.model;

import com.obririo.hashmaps.control.Searchable;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Place implements Searchable{

    public static final int AREA = 1;
    public static final int LOCALITY = 2;
    public static final int REGION = 3;
    public static final int COUNTRY = 4;
    public static final int ENTITY = 5;

    public String Name;
    public int Type;
    public String Displayname;
    public String Region;
    public String Country;
    public CoverPhoto CoverPhoto;
    public String EntityId;




    /**
     * Binds the whole string as a JSON array of Place objects. Places are added only after the
     * full array is read, so any parse failure is logged and an empty list is returned.
     */
    public static List<Place> parsePlaces(String placeJSON) {
        List<Place> places = new ArrayList<Place>();
        try {
            JsonFactory jsonF = new JsonFactory();
            JsonParser jp = jsonF.createParser(placeJSON);
            ObjectMapper mapper = new ObjectMapper();
            Place[] parsedPlaces = mapper.readValue(jp, Place[].class);
            for (Place place : parsedPlaces) {
                places.add(place);
            }
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }

        return places;
    }

    public static Place getPlaceFromAddress(Address entityAddress) {

        // Returns null when there is no address, or when Area, Locality and Region are all null.
        if (entityAddress == null || (entityAddress.Area == null && entityAddress.Locality == null && entityAddress.Region == null)) {
            return null;
        }

        Place place = new Place();

        // Takes Area if non-empty, else Locality if non-empty, else Region; for example Area ""
        // with Locality "Springfield" gives Name "Springfield" and Type LOCALITY.
        if (entityAddress.Area != null && !entityAddress.Area.isEmpty()) {
            // Show Area
            place.Name = entityAddress.Area;
            place.Type = Place.AREA;
        } else if (entityAddress.Locality != null && !entityAddress.Locality.isEmpty()){
            // Show Locality
            place.Name= entityAddress.Locality;
            place.Type = Place.LOCALITY;
        } else {
            // Show Region
            place.Name= entityAddress.Region;
            place.Type = Place.REGION;
        }

        // Displayname holds the full address text, so equality and ordering use it rather than
        // Name.
        place.Displayname = entityAddress.AddressText;
        place.Region = entityAddress.Region;
        place.Country = entityAddress.Country;

        return place;
    }

    public static Place getPlaceFromEntity(Entity entity) {

        // An entity without an Id gives null even when it has a Name.
        if (entity == null || entity.Id == null) {
            return null;
        }

        Place place = new Place();
        // Name and Displayname both take the entity name, while Region and Country stay null.
        place.Name = place.Displayname = entity.Name;
        place.EntityId = entity.Id;
        place.Type = Place.ENTITY;

        return place;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Place) {
            // Places with the same Displayname but different Type are not equal. A place built
            // without address text, or parsed without a display name, has a null Displayname.
            return Objects.equals(Displayname, ((Place) other).Displayname) && Type == ((Place) other).Type;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Displayname, Type);
    }


    /**
     * Orders by Displayname, then by Type as a tiebreak; for equal names with Types 2 and 4 it
     * returns -2. String.compareTo requires both Displaynames to be non-null.
     */
    public int compareTo(Place other) {
        int nameCompare = Displayname.compareTo(other.Displayname);
        return nameCompare == 0 ? Type - other.Type : nameCompare;
    }

    @Override
    public String getDisplayName() {
        return Displayname;
    }

    @Override
    public Searchable.Type getSearchableType() {
        return Searchable.Type.PLACE;
    }
}
