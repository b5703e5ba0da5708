/*
 * Topic model filled by Jackson, with unknown keys ignored. It parses a JSON array into a list,
 * compares categories by CatId, and shows itself to search as a TOPIC using its Name.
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

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Searchable {
    public int CatId;
    public String Name;
    public boolean Selected;
    public CoverPhoto CoverPhoto;

    /**
     * The whole array is read in one call, so any parse error is reported and yields an empty list
     * rather than a partial one.
     */
    public static List<Category> parseCategories(String json) {
        List<Category> categories = new ArrayList<>();
        try {
            JsonFactory jsonFactory = new JsonFactory();
            JsonParser jsonParser = jsonFactory.createParser(json);
            ObjectMapper mapper = new ObjectMapper();
            Category[] array = mapper.readValue(jsonParser, Category[].class);
            for (Category c : array) {
                categories.add(c);
            }
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }
        return categories;
    }

    @Override
    public String toString() {
        return Name;
    }

    /**
     * Equality and hashCode use CatId alone, so Name, Selected and CoverPhoto do not affect them.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Category && CatId == ((Category) o).CatId;
    }

    @Override
    public int hashCode() {
        return CatId;
    }

    @Override
    public String getDisplayName(){
        return Name;
    }

    @Override
    public Type getSearchableType(){
        return Type.TOPIC;
    }
}
