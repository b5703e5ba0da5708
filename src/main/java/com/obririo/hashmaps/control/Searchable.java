/*
 * Items a search list can show, each with a display name and a kind.
 */
package com.obririo.hashmaps.control;

public interface Searchable {

    enum Type {
        ALL,
        TOPIC,
        PLACE,
    }

    public String getDisplayName();

    public Type getSearchableType();

}
