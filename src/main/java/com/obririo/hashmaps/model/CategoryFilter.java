/*
 * Named filter over category ids, filled by Jackson. It parses a JSON array of filters and can
 * merge the CatIds of a set of filters into one set of ids. Filters compare and hash by Name
 * alone.
 */
package com.obririo.hashmaps.model;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryFilter {
    public String Name;
    public int[] CatIds;
    public CategoryFilterType Type;

    /**
     * A single readValue call means any parse error is reported and an empty list is returned.
     */
    public static List<CategoryFilter> parseCategoryFilters(String json) {
        List<CategoryFilter> categoryFilters = new ArrayList<>();
        try{
            JsonFactory jsonFactory = new JsonFactory();
            JsonParser jsonParser = jsonFactory.createParser(json);
            ObjectMapper mapper = new ObjectMapper();
            CategoryFilter[] array = mapper.readValue(jsonParser, CategoryFilter[].class);
            for(CategoryFilter cf : array){
                categoryFilters.add(cf);
            }
        }
        catch(Exception ex){
            Instrumentation.LogException(ex);
        }
        return categoryFilters;
    }

    /**
     * A null input returns null, while an empty set returns an empty set. For example, filters
     * with CatIds {1,2} and {2,3} give {1,2,3}.
     */
    public static Set<Integer> getCategoryIds(Set<CategoryFilter> categoryFilters) {
        Set<Integer> categoryIds = null;
        if(categoryFilters != null){
            categoryIds = new HashSet<>();
            for (CategoryFilter categoryFilter : categoryFilters) {
                // Each filter's CatIds must be non-null here.
                for(int i : categoryFilter.CatIds){
                    categoryIds.add(i);
                }
            }
        }
        return categoryIds;
    }

    @Override
    public String toString(){
        return Name;
    }

    @Override
    public boolean equals(Object o){
        // Equality looks only at Name, and this filter's Name must be non-null for hashCode.
        return o instanceof CategoryFilter && ((CategoryFilter)o).Name.equals(Name);
    }

    @Override
    public int hashCode(){
        return Name.hashCode();
    }

    public enum CategoryFilterType {
        IGNORE, TO_DO, TO_SEE;
    }
}
