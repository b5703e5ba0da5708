/*
 * Pairs a parsed PushNotification with its sent time, built by parse from a record whose Data
 * field holds the notification payload as a JSON string.
 */
package com.obririo.hashmaps.model;

import com.obririo.hashmaps.helper.StaticHelpers;

import java.util.Date;

import org.json.JSONObject;

public class NotificationRecord {

    public PushNotification notification;
    public Date datetime;

    /**
     * Data is a string, so it is parsed a second time into its own object. The inner data key is
     * required, while notification is optional and decides which PushNotification constructor
     * runs; a missing Data, data or DateSent throws to the caller.
     */
    public static NotificationRecord parse(JSONObject jsonData) throws Exception {
        JSONObject dataObj = new JSONObject(jsonData.getString("Data"));

        JSONObject data = dataObj.getJSONObject("data");
        JSONObject notification = dataObj.optJSONObject("notification");  // some json objects do not have this item

        PushNotification pushNotification;

        if (notification != null) {
            pushNotification = new PushNotification(data, notification);
        }
        else {
            pushNotification = new PushNotification(data);
        }

        // The stored date comes from DateSent after conversion to local time, while
        // PushNotification.dateTime holds the moment the object was built.
        return new NotificationRecord(pushNotification, StaticHelpers.tryLocalTimeFormatParsing(StaticHelpers.getLocalTimeString(jsonData.getString("DateSent"))));
    }

    public NotificationRecord(PushNotification notification, Date dateTime) {
        this.notification = notification;
        this.datetime = dateTime;
    }
}
