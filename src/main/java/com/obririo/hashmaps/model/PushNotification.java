/*
 * Builds an in-app notification from a push payload. The one-argument constructor reads the
 * attributes for type, tag and photo URLs, plus an optional nested title and body. The
 * two-argument constructor runs it first, then overrides title and body from a separate
 * notification object; any missing required key throws to the caller.
 */
package com.obririo.hashmaps.model;

import java.util.Date;

import org.json.JSONObject;

public class PushNotification {

    public enum PushNotificationType {
        UNKNOWN, LIKED, ADDED_PHOTO, ADDED_TIP, STORY_RECOMMENDATION
    }

    public Date dateTime;
    public PushNotificationType type;
    public String title;
    public String body;
    public String photoUrl;
    public String thumbnailUrl;
    public String tagId;


    /**
     * The title comes from subtitle, not title, and a value wrapped in double quote characters
     * loses them, so a quoted Hi becomes Hi.
     */
    public PushNotification(JSONObject data, JSONObject notification) throws Exception {
        // some json data do not have sub param "notification"
        this(data);
        this.title = notification.getString("subtitle");
        // remove quotation mark
        if (this.title.startsWith("\"") && this.title.endsWith("\"")) {
            title = this.title.substring(1, this.title.length() - 1);
        }
        this.body = notification.getString("body");
    }

    public PushNotification(JSONObject jsonData) throws Exception {

        JSONObject notification = jsonData.optJSONObject("notification");
        if (notification != null) {
            this.title = notification.getString("title");
            this.body = notification.getString("body");
        }
        JSONObject attributes = jsonData.getJSONObject("attributes");
        // The integer type indexes the enum by position: 0 UNKNOWN, 1 LIKED, 2 ADDED_PHOTO, 3
        // ADDED_TIP, 4 STORY_RECOMMENDATION, so the enum order must not change.
        this.type = PushNotificationType.values()[attributes.getInt("type")];

        this.tagId = attributes.getString("tagId");
        this.photoUrl = attributes.getString("photoUrl");
        this.thumbnailUrl = attributes.getString("thumbnailUrl");
        this.dateTime = new Date();   // time of creation
    }
}
