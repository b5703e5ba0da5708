/*
 * A row in a place autosuggestion list: either a wrapped BingPlace or a marker type with no place
 * and no display name.
 */
package com.obririo.hashmaps.model;

public class BingPlaceAutosuggestionItem {
    /**
     * Shared sentinel whose display name and place are both null.
     */
    public static BingPlaceAutosuggestionItem NO_RESULTS = new BingPlaceAutosuggestionItem(Type.NO_RESULTS);

    private Type mType;
    private String mDisplayName;
    private BingPlace mBingPlace;


    /**
     * The display name is copied from the place name at construction, so later changes to
     * bingPlace.name do not reach it.
     */
    public BingPlaceAutosuggestionItem(BingPlace bingPlace) {
        this(Type.BING_PLACE, bingPlace.name);
        mBingPlace = bingPlace;
    }

    private BingPlaceAutosuggestionItem(Type type) {
        this(type, null);
    }

    private BingPlaceAutosuggestionItem(Type type, String displayName) {
        mType = type;
        mDisplayName = displayName;
    }

    public Type getType(){
        return mType;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Returns null for items that are not of type BING_PLACE.
     */
    public BingPlace get() {
        return mBingPlace;
    }

    public enum Type {
        BING_PLACE, CURRENT_LOCATION, NO_RESULTS
    }
}
