/*
 * Carries one tag string in a public field, set at construction.
 */
package com.obririo.hashmaps.helper;

public class InvalidateFragmentEvent {
    public String tag;

    public InvalidateFragmentEvent(String tag) {
        this.tag = tag;
    }
}
