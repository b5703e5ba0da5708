/*
 * Carries a tag string and a CategoryFilter set in public fields; the set reference is kept, not
 * copied.
 */
package com.obririo.hashmaps.helper;

import com.obririo.hashmaps.model.CategoryFilter;

import java.util.Set;

public class FilterAddedEvent {
    public Set<CategoryFilter> filters;
    public String tag;

    public FilterAddedEvent(String tag, Set<CategoryFilter> filters) {
        this.filters = filters;
        this.tag = tag;
    }
}
