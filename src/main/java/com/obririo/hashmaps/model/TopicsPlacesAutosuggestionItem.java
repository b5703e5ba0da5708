/*
 * Wraps one autosuggestion row, which is either a Searchable place or topic with its display name,
 * or a special row that has only a type and optional text. NO_RESULTS is a shared instance with no
 * searchable and a null display name.
 */
package com.obririo.hashmaps.model;

import com.obririo.hashmaps.control.Searchable;

public class TopicsPlacesAutosuggestionItem {

    public static TopicsPlacesAutosuggestionItem NO_RESULTS = new TopicsPlacesAutosuggestionItem(Type.NO_RESULTS);

    private String mDisplayName;

    private Searchable mSearchable;

    public Type getType() {
        return mType;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Searchable get(){
        return mSearchable;
    }

    private Type mType;

    /**
     * Type is PLACE for a Place and TOPIC for a Category, and any other Searchable leaves it null.
     * The display name is read once here and not refreshed.
     */
    public TopicsPlacesAutosuggestionItem(Searchable searchable) {
        mSearchable = searchable;
        mDisplayName = searchable.getDisplayName();
        if (searchable instanceof Place) {
            mType = Type.PLACE;
        } else if (searchable instanceof Category) {
            mType = Type.TOPIC;
        }
    }

    public TopicsPlacesAutosuggestionItem(Searchable searchable, Type typeSpecial) {
        mSearchable = searchable;
        mDisplayName = searchable.getDisplayName();
        mType = typeSpecial;
    }

    private TopicsPlacesAutosuggestionItem(Type type) {
        this(type, null);
    }

    /**
     * Leaves the searchable null, so get() returns null for such rows.
     */
    public TopicsPlacesAutosuggestionItem(Type type, String displayName) {
        mType = type;
        mDisplayName = displayName;
    }



    public enum Type {
        PLACE, TOPIC, PLACE_FIRST_ITEM, CURRENT_LOCATION, NO_RESULTS
    }

}
