/*
 * Pairs a tag ID with one of four actions, save, unsave, visit or unvisit, in public fields.
 */
package com.obririo.hashmaps.helper;

public class HashtagModifyEvent {
    public String mTagId;
    public EventType mEventType;

    public enum EventType {
        SAVE,
        UNSAVE,
        VISIT,
        UNVISIT
    }

    public HashtagModifyEvent(String tagId, EventType eventType) {
        mTagId = tagId;
        mEventType = eventType;
    }
}
