/*
 * A card whose type is fixed at construction. Only STORY cards get a tag and only SAVE_MILESTONE
 * cards get a saved group.
 */
package com.obririo.hashmaps.model;

public class Card {
    public enum Type {
        STORY, ERROR, FEEDBACK, FEEDBACK_RATE, SAVE_MILESTONE
    }

    public final Type type;
    public HashTag tag;
    public SavedGroup savedGroup;

    public Card(HashTag tag){
        type = Type.STORY;
        this.tag = tag;
    }

    /**
     * Cards made this way leave both tag and savedGroup null.
     */
    public Card(Type type){
        this.type = type;
    }

    public Card(SavedGroup savedGroup){
        type = Type.SAVE_MILESTONE;
        this.savedGroup = savedGroup;
    }

    public boolean isStory(){
        return type == Type.STORY;
    }
}
