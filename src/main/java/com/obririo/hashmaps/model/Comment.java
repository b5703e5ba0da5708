/*
 * Comment on a tag, whose creation time is kept only as display text.
 */
package com.obririo.hashmaps.model;

import com.obririo.hashmaps.helper.StaticHelpers;

import java.util.Date;

public class Comment {
    public String id;
    public String tagId;
    public UserInfo creator;
    public String text;
    public String creationTimeText;

    /**
     * Converts the date's epoch milliseconds into text through StaticHelpers; a null date clears
     * the text.
     */
    public void setDateAdded(Date dateAdded) {
        if (dateAdded != null) {
            creationTimeText = StaticHelpers.getTimeSpanText(dateAdded.getTime());
        } else {
            creationTimeText = null;
        }
    }
}
