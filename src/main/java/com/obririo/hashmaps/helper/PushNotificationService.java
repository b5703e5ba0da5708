/*
 * Receives Firebase Cloud Messaging data messages and acts on their "value" field. Weekly messages
 * become a system notification. Feedback, rating and save-milestone messages only record which
 * card type the app should show next, and getNextCardType() reads that once. Building a
 * notification parses the payload into a PushNotification, picks the large icon and expanded style
 * from downloaded images, creates a channel per type and posts the notification with the type's
 * ordinal as its id. Each shown notification raises an unread count, which is stored, set on the
 * launcher badge and posted on the EventBus; reset and decrement lower it through the same three
 * steps.
 */
package com.obririo.hashmaps.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.instrumentation.Event;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Card;
import com.obririo.hashmaps.model.PushNotification;
import com.obririo.hashmaps.model.SavedGroup;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService extends FirebaseMessagingService {
    /**
     * Static, so a message handled by any service instance is seen by the next reader; it holds
     * only the latest type, and a newer message overwrites one not yet read.
     */
    private static Card.Type sNextCardType;

    /**
     * Returns the pending card type and clears it, so a second call after one message returns
     * null.
     */
    public static Card.Type getNextCardType() {
        Card.Type card = sNextCardType;
        sNextCardType = null;  // only get last notified card type once
        return card;
    }

    /**
     * Handles FCM data messages: weekly updates are shown as notifications,
     * card messages are remembered and picked up via getNextCardType().
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> all = message.getData();
            if (all != null) {
                // A message with no "value" entry, or with a value not listed below, is ignored.
                String value = all.get("value");
                if (value != null) {
                    switch (value) {
                        case "WEEKLY":
                            // The data map is turned into a JSONObject and parsed into a
                            // PushNotification.
                            PushNotification pushNotification = new PushNotification(toJSONObject(all));
                            showPushNotification(pushNotification);
                            break;

                        case "FEEDBACK":
                            Instrumentation.LogEvent(Event.feedback_card_received);
                            sNextCardType = Card.Type.FEEDBACK;
                            break;

                        case "RATING":
                            Instrumentation.LogEvent(Event.feedback_rate_card_received);
                            sNextCardType = Card.Type.FEEDBACK_RATE;
                            break;

                        case "SAVEMILESTONE":
                            Instrumentation.LogEvent(Event.save_milestone_card_received);
                            // savedGroup arrives as JSON text inside attributes; toJSONObject
                            // makes attributes an object, getString reads savedGroup back as text,
                            // and Jackson maps that text onto SavedGroup. A missing key throws
                            // JSONException, caught below, so no card type is set.
                            SavedGroup savedGroup = new ObjectMapper().readValue(new JsonFactory().createParser(
                                    toJSONObject(all).getJSONObject("attributes").getString("savedGroup")), SavedGroup.class);

                            // Stored before the card type is set, so the group is already in place
                            // when a reader sees SAVE_MILESTONE.
                            ExtraValueHelper.putExtra(ExtraValueHelper.KEY_SAVE_MILESTONE_GROUP, savedGroup);
                            sNextCardType = Card.Type.SAVE_MILESTONE;
                            break;

                        default:
                            break;

                    }
                }
            }
        }
        catch (Exception ex) {
            // Any parse, network or runtime failure in a branch ends handling of this message
            // after logging; nothing is rethrown.
            Instrumentation.LogException(ex);
        }
    }

    /**
     * The message's data as one JSONObject: a value that is JSON text itself, such as attributes,
     * is read as a JSON object, and any other value stays a string.
     */
    private static JSONObject toJSONObject(Map<String, String> data) throws JSONException {
        // Every entry starts out as a string, and entries whose value starts with "{" are then
        // replaced by a parsed object. For example, attributes = "{\"savedGroup\":\"...\"}"
        // becomes a nested object while value = "WEEKLY" stays a string. A value starting with "{"
        // that is not valid JSON throws JSONException to the caller.
        JSONObject json = new JSONObject(data);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getValue().startsWith("{")) {
                json.put(entry.getKey(), new JSONObject(entry.getValue()));
            }
        }
        return json;
    }

    /**
     * Builds and posts a notification from the payload, downloading up to three images
     * synchronously before posting: the thumbnail on N and later, the photo, and the thumbnail
     * again as a fallback.
     */
    public void showPushNotification(PushNotification pushNotification) {
        //Call Main activity on Clicking the notification
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("tagId", pushNotification.tagId);
        // FLAG_UPDATE_CURRENT with a fixed request code makes every notification share one
        // PendingIntent whose tagId extra is replaced by the latest message, so tapping any
        // notification still shown carries the newest tagId.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), RequestCodes.REQUEST_CODE_LAUNCH_FROM_NOTIFICATION, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Spanned message = Html.fromHtml(pushNotification.body);
        // The channel id is the type's enum name, the same id used when the channel is created
        // below on Android O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), pushNotification.type.name())
                .setTicker(message)
                .setWhen(pushNotification.dateTime.getTime())
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(pushNotification.title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // set accent/background color for round icon in notification shade
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.hashmaps_main_color));

            // On N and later, a given thumbnail URL is downloaded for the large icon; if the
            // download fails, getBitmapFromURL returns null and no large icon is set.
            if (pushNotification.thumbnailUrl != null && !pushNotification.thumbnailUrl.trim().isEmpty()) {
                //Grabbing the map preview icon using the URL.
                notificationBuilder.setLargeIcon(getBitmapFromURL(pushNotification.thumbnailUrl));
            }
            else {
                // Add default hashmaps icon
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            }
        }
        else {
            // Add default hashmaps icon for all other API versions
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        }

        if (pushNotification.photoUrl != null && !pushNotification.photoUrl.trim().isEmpty()) {
            //Grabbing the static map photo using the URL
            Bitmap bitmap = getBitmapFromURL(pushNotification.photoUrl);
            // A null thumbnailUrl makes new URL throw MalformedURLException, an IOException, so
            // getBitmapFromURL returns null and the big text style below is used.
            if (bitmap == null) {
                // backup check to display map preview
                bitmap = getBitmapFromURL(pushNotification.thumbnailUrl);
            }

            if (bitmap == null) {
                // no image available, fall back to the big text style
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //Use a blank large icon in the expanded view
                    Bitmap bmp = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(bmp));
                }
                else {
                    // Show static map for all other devices.
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                }
            }
        }
        else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        // for older versions (below N), hide the right icon in the notification layouts by setting visibility to INVISIBLE
        Notification notification = notificationBuilder.build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Looks up the platform's right_icon view id by name in the android package;
            // getIdentifier returns 0 when no such id exists, which skips the hiding. Each of the
            // three layouts may be null and is checked separately.
            int id = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (id != 0) {
                if (notification.contentView != null) {
                    notification.contentView.setViewVisibility(id, View.INVISIBLE);
                }

                if (notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(id, View.INVISIBLE);
                }

                if (notification.bigContentView != null) {
                    notification.bigContentView.setViewVisibility(id, View.INVISIBLE);
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only STORY_RECOMMENDATION has a localized channel name; any other type gets a channel
        // with an empty name.
        String channelName = "";
        switch(pushNotification.type) {
            case STORY_RECOMMENDATION:
                channelName = getString(R.string.notifications_channel_name_story_recommendation);
                break;
        }
        // Channels exist only from Android O; below it the channel id given to the builder has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(pushNotification.type.name(), channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The id is the type's ordinal, so a new notification replaces one of the same type still
        // shown, while different types stack.
        notificationManager.notify(pushNotification.type.ordinal(), notification);

        // Counted only after notify, so an exception while building leaves the count unchanged.
        incrementUnreadNotificationCount();
        Instrumentation.LogEvent(Event.show_notification);
    }

    /**
     * Returns the decoded image, or null when the URL is malformed, the connection fails or the
     * data can't be decoded; IOExceptions are logged, not thrown.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        }
        catch (IOException ex) {
            Instrumentation.LogException(ex);
        }
        finally {
            // Disconnecting also closes the input stream.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Clears every notification the app has posted and sets the count to zero;
     * App.currentActivityContext must be set.
     */
    public static void resetUnreadNotificationCount() {
        NotificationManager nMgr = (NotificationManager) App.currentActivityContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();

        updateUnreadNotificationCount(0);
    }

    public static void decrementUnreadNotificationCount() {
        // Clamped at zero: a stored 0 gives -1, which becomes 0, so extra decrements never make
        // the count negative.
        int count = LocalStorage.getUnreadNotificationCount() - 1;
        if (count < 0) {
            count = 0;
        }

        updateUnreadNotificationCount(count);
    }

    /**
     * Badge, stored value and a PushNotificationBadgeChangeEvent all receive the same count, so
     * subscribers see what the badge shows.
     */
    private static void updateUnreadNotificationCount(int count) {
        BadgeHelper.setBadge(count);
        LocalStorage.setUnreadNotificationCount(count);
        EventBus.getDefault().post(new PushNotificationBadgeChangeEvent(count));
    }

    private void incrementUnreadNotificationCount() {
        // Reads and writes "UnreadNotificationCount" in the "HashMaps" preferences; commit writes
        // synchronously, so the new value is stored before the badge and event show it. For
        // example, a stored 4 becomes 5 and 5 is posted.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("HashMaps", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();

        // get the count and increment it
        int count = settings.getInt("UnreadNotificationCount", 0) + 1;
        settingsEditor.putInt("UnreadNotificationCount", count);
        settingsEditor.commit();

        BadgeHelper.setBadge(getApplicationContext(), count);
        EventBus.getDefault().post(new PushNotificationBadgeChangeEvent(count));
    }
}
