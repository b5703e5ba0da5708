package com.obririo.hashmaps.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.format.DateUtils;
import android.view.View;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.BuildConfig;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.TagHolder;
import com.obririo.hashmaps.fragment.DiscoverFragment;
import com.obririo.hashmaps.fragment.NearMeFragment;
import com.obririo.hashmaps.fragment.SavedGroupsFragment;
import com.obririo.hashmaps.fragment.SearchByTopicResultFragment;
import com.obririo.hashmaps.fragment.UserSavedFragment;
import com.obririo.hashmaps.instrumentation.Event;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Entity;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.UserInfo;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.NetworkConstants;
import com.obririo.hashmaps.network.PostSave;
import com.obririo.hashmaps.network.PostTagView;
import com.obririo.hashmaps.network.PostUnSave;
import com.obririo.hashmaps.network.PostUnVisit;
import com.obririo.hashmaps.network.PostVisit;
import com.microsoft.bing.maps.GeoboundingBox;
import com.microsoft.bing.maps.Location;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the activities, cards and network classes.
 */
public class StaticHelpers {
    private static final double METERS_PER_MILE = 1609.344;
    /**
     * The same factor HashTag uses for its 300-mile cutoff.
     */
    private static final double MILES_PER_METER = 0.000621;
    private static final double METERS_PER_DEGREE_LATITUDE = 111320;
    /**
     * Bing serves mapSize up to 2000x1500; dpi=large doubles the pixels it sends back.
     */
    private static final int STATIC_MAP_MIN_SIZE = 80;
    private static final int STATIC_MAP_MAX_WIDTH = 2000;
    private static final int STATIC_MAP_MAX_HEIGHT = 1500;
    private static final String TRAILING_PUNCTUATION = ".,;:!?…-–—";
    private static final String SAVED_VISITED_SEPARATOR = " · ";
    private static final String MAIN_SHORTCUT_ID = "main";

    /**
     * The server's DateTime, in UTC: "2017-05-04T10:20:30.123Z".
     */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Server times are also read without fraction or 'Z', and with any number of fraction digits.
     */
    private static final Pattern SERVER_TIME_PATTERN =
            Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?Z?");
    private static final String SERVER_TIME_BASE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The device-local form made by getLocalTimeString and read back by tryLocalTimeFormatParsing.
     */
    private static final String LOCAL_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    //region URLs and sharing

    /**
     * Opens a web URL in the browser. Null or empty URLs and devices without a browser do nothing.
     */
    public static void openUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        try {
            App.currentActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            Instrumentation.LogException(ex);
        }
    }

    public static void shareUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        App.currentActivityContext.startActivity(Intent.createChooser(intent, null));
    }

    public static String getShareUrl(HashTag tag) {
        return String.format(NetworkConstants.WEB_STORY_URL, tag.id);
    }

    /**
     * Opens the app's store page in the store app, or in the browser when there is no store app.
     */
    public static void openGooglePlayStoreListing() {
        String packageName = App.getContext().getPackageName();
        try {
            App.currentActivityContext.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            openUrl("https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * The host as an attribution label: "https://www.example.com/a/b" gives "example.com". Null or
     * malformed URLs give "".
     */
    public static String getHostName(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return "";
        }
        return host.startsWith("www.") ? host.substring("www.".length()) : host;
    }

    public static String getBingEntitySearchUrl(Entity entity) {
        String query = Uri.encode(entity.Name);
        switch (entity.Type) {
            case Entity.TYPE_BUSINESS:
                return String.format(NetworkConstants.BING_ENTITY_BUSINESS_URL_FORMAT, query, entity.Id);
            case Entity.TYPE_SATORI:
                return String.format(NetworkConstants.BING_ENTITY_SATORI_URL_FORMAT, query, entity.Id);
            default:
                return String.format(NetworkConstants.BING_ENTITY_OTHER_URL_FORMAT, query);
        }
    }

    public static String getTopicPhotoUrl(int catId) {
        return String.format(NetworkConstants.TOPIC_PHOTO_URL_FORMAT, catId);
    }

    /**
     * A 2:1 road map centred on the location, as wide as the screen. Half the screen width is
     * asked for because dpi=large doubles the image.
     */
    public static String getFullSizedStaticMapUrl(Location center) {
        int width = Math.max(STATIC_MAP_MIN_SIZE, Math.min(ViewHelper.getWidthInPixels() / 2, STATIC_MAP_MAX_WIDTH));
        int height = Math.max(STATIC_MAP_MIN_SIZE, Math.min(width / 2, STATIC_MAP_MAX_HEIGHT));
        String point = center.getLatitudeInDegrees() + "," + center.getLongitudeInDegrees();
        return String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.STATIC_MAP_URL_FORMAT, point, width, height);
    }

    /**
     * True for the app's own backend, which gets the device suffix and the auth headers.
     */
    public static boolean isHashmapsAPI(String url) {
        return url != null && url.startsWith(NetworkConstants.HASH_MAPS_API_PREFIX);
    }

    //endregion

    //region Screen refreshes

    /**
     * The two main feeds and the saved groups reload, e.g. after the user or their topics changed.
     */
    public static void invalidateMainFeeds() {
        invalidateFragment(DiscoverFragment.class.getSimpleName());
        invalidateFragment(NearMeFragment.class.getSimpleName());
        invalidateSavedGroupsFragment();
    }

    /**
     * Every screen that depends on where the user is reloads, e.g. after the home location changed.
     */
    public static void invalidateLocationBasedFeeds() {
        invalidateFragment(NearMeFragment.class.getSimpleName());
        invalidateFragment(SearchByTopicResultFragment.class.getSimpleName());
        invalidateFragment(UserSavedFragment.class.getSimpleName());
        invalidateSavedGroupsFragment();
    }

    public static void invalidateSavedGroupsFragment() {
        invalidateFragment(SavedGroupsFragment.class.getSimpleName());
    }

    private static void invalidateFragment(String tag) {
        EventBus.getDefault().post(new InvalidateFragmentEvent(tag));
    }

    //endregion

    //region Story actions

    /**
     * What a save or an unsave does on success.
     */
    private static final Runnable INVALIDATE_SAVED_GROUPS = new Runnable() {
        @Override
        public void run() {
            invalidateSavedGroupsFragment();
        }
    };

    /**
     * Shows the story as saved at once and sends the save. On success the other cards of the story
     * are told and the saved groups reload; on failure the change is rolled back. The holder's save
     * button inside the view is disabled while the request runs, so a second tap cannot overtake it.
     */
    public static void save(final HashTag tag, final TagHolder holder, View view) {
        final View saveButton = view.findViewById(R.id.saveButton);
        setSaved(tag, holder, true);
        setEnabled(saveButton, false);
        new PostSave(tag.id, actionResponse(tag, HashtagModifyEvent.EventType.SAVE, Event.story_save_success, saveButton,
                INVALIDATE_SAVED_GROUPS, new Runnable() {
                    @Override
                    public void run() {
                        setSaved(tag, holder, false);
                    }
                })).executeRequest();
    }

    public static void unsave(final HashTag tag, final TagHolder holder) {
        setSaved(tag, holder, false);
        new PostUnSave(tag.id, actionResponse(tag, HashtagModifyEvent.EventType.UNSAVE, Event.story_unsave_success, null,
                INVALIDATE_SAVED_GROUPS, new Runnable() {
                    @Override
                    public void run() {
                        setSaved(tag, holder, true);
                    }
                })).executeRequest();
    }

    /**
     * Like save. On success the been-there overlay opens, where the user can rate the story or
     * comment.
     */
    public static void visit(final HashTag tag, final TagHolder holder, View view) {
        final View visitButton = view.findViewById(R.id.visitedButton);
        setVisited(tag, holder, true);
        setEnabled(visitButton, false);
        new PostVisit(tag.id, actionResponse(tag, HashtagModifyEvent.EventType.VISIT, Event.story_visit_success, visitButton,
                new Runnable() {
                    @Override
                    public void run() {
                        holder.showBeenThereOverlay();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        setVisited(tag, holder, false);
                    }
                })).executeRequest();
    }

    public static void unvisit(final HashTag tag, final TagHolder holder) {
        setVisited(tag, holder, false);
        holder.hideBeenThereOverlay();
        new PostUnVisit(tag.id, actionResponse(tag, HashtagModifyEvent.EventType.UNVISIT, Event.story_unvisit_success, null,
                new Runnable() {
                    @Override
                    public void run() {
                        holder.onUnvisited();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        setVisited(tag, holder, true);
                    }
                })).executeRequest();
    }

    /**
     * The answer to a story action: on success the other cards of the story are told, the event is
     * logged and onSuccess runs; on failure rollBack undoes the change and the action_failed toast
     * shows. The button, if any, is enabled again either way.
     */
    private static AsyncResponse<String> actionResponse(final HashTag tag, final HashtagModifyEvent.EventType type,
                                                        final Event event, final View button,
                                                        final Runnable onSuccess, final Runnable rollBack) {
        return new AsyncResponse<String>() {
            @Override
            public void processFinish(String output) {
                setEnabled(button, true);
                if (output == null) {
                    processCancel(ErrorType.REQUEST_FAIL);
                } else {
                    EventBus.getDefault().post(new HashtagModifyEvent(tag.id, type));
                    Instrumentation.LogEvent(event);
                    onSuccess.run();
                }
            }

            @Override
            public void processCancel(ErrorType errorType) {
                setEnabled(button, true);
                rollBack.run();
                CustomToast.makeText(R.string.action_failed).show();
            }
        };
    }

    /**
     * Marks the story seen once: the local stamp stops a second post.
     */
    public static void setTagSeen(HashTag tag) {
        if (tag.dateTimeSeen == null || tag.dateTimeSeen.isEmpty()) {
            tag.dateTimeSeen = getCurrentDateTimeUTC();
            new PostTagView(tag.id, null).executeRequest();
        }
    }

    private static void setSaved(HashTag tag, TagHolder holder, boolean saved) {
        tag.saved = saved;
        tag.saveCount = Math.max(0, tag.saveCount + (saved ? 1 : -1));
        holder.setSave();
    }

    private static void setVisited(HashTag tag, TagHolder holder, boolean visited) {
        tag.visited = visited;
        tag.visitCount = Math.max(0, tag.visitCount + (visited ? 1 : -1));
        holder.setVisit();
    }

    private static void setEnabled(View button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    //endregion

    //region Time and text

    public static String getCurrentDateTimeUTC() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The server's UTC time as device-local time, e.g. "2017-05-04T10:20:30.123Z" gives
     * "2017-05-04 12:20:30.123" in Berlin. Null when the input is not a server time.
     */
    public static String getLocalTimeString(String serverUtc) {
        Matcher matcher = serverUtc == null ? null : SERVER_TIME_PATTERN.matcher(serverUtc.trim());
        if (matcher == null || !matcher.matches()) {
            return null;
        }

        SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_TIME_BASE_FORMAT, Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long time = serverFormat.parse(matcher.group(1)).getTime();
            // The fraction is read as milliseconds: ".5" is 500 ms and ".1234567" is 123 ms.
            String fraction = matcher.group(2);
            if (fraction != null) {
                time += Integer.parseInt((fraction + "00").substring(0, 3));
            }
            return new SimpleDateFormat(LOCAL_TIME_FORMAT, Locale.US).format(new Date(time));
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Reads a time from getLocalTimeString; null for null or any other text.
     */
    public static Date tryLocalTimeFormatParsing(String localTime) {
        if (localTime == null) {
            return null;
        }

        try {
            return new SimpleDateFormat(LOCAL_TIME_FORMAT, Locale.US).parse(localTime);
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * How long ago, e.g. "Just now", "5 min. ago", "3 hr. ago", "2 days ago".
     */
    public static String getTimeSpanText(long timeMillis) {
        long now = System.currentTimeMillis();
        if (now - timeMillis < DateUtils.MINUTE_IN_MILLIS) {
            return App.getContext().getString(R.string.current_time);
        }
        return DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * Cuts trailing whitespace (Html.fromHtml ends in "\n\n") and keeps the spans.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    /**
     * Cuts trailing whitespace and punctuation, so that an appended "…" never gives "end.…".
     */
    public static String trimTrailingWhitespaceAndPunctuation(String text) {
        int end = text.length();
        while (end > 0 && (Character.isWhitespace(text.charAt(end - 1))
                || TRAILING_PUNCTUATION.indexOf(text.charAt(end - 1)) >= 0)) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * E.g. "1 story", "3 stories".
     */
    public static String getCountStr(int count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }

    /**
     * E.g. "12 saved · 3 been there", leaving out a zero count; null when both are 0.
     */
    public static String getSavedVisitedCountText(int saveCount, int visitCount) {
        Context context = App.getContext();
        String saved = saveCount > 0
                ? saveCount + " " + context.getString(R.string.profile_saved).toLowerCase()
                : null;
        String visited = visitCount > 0
                ? visitCount + " " + context.getString(R.string.detail_card_visited).toLowerCase()
                : null;

        if (saved != null && visited != null) {
            return saved + SAVED_VISITED_SEPARATOR + visited;
        }
        return saved != null ? saved : visited;
    }

    //endregion

    //region Location

    public static Location toBingLocation(android.location.Location location) {
        return location == null ? null : new Location(location.getLatitude(), location.getLongitude());
    }

    /**
     * Great-circle distance in meters.
     */
    public static double distance(Location a, Location b) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(a.getLatitudeInDegrees(), a.getLongitudeInDegrees(),
                b.getLatitudeInDegrees(), b.getLongitudeInDegrees(), results);
        return results[0];
    }

    /**
     * The distance from the user's last known location, e.g. "2.4 mi"; null without a location.
     */
    public static String getDistanceTextFromUser(Location target) {
        Location user = UserLocationManager.getLastKnownUserLocation();
        if (user == null) {
            return null;
        }
        return String.format(Locale.getDefault(), "%.1f mi", distance(user, target) * MILES_PER_METER);
    }

    public static int milesToMeters(int miles) {
        return (int) Math.round(miles * METERS_PER_MILE);
    }

    /**
     * A square of +/- radius around the center; null for no center or "everywhere" (-1), which
     * opens the default map.
     */
    public static GeoboundingBox getBoundingBox(Location center, int radiusMeters) {
        if (center == null || radiusMeters < 0) {
            return null;
        }

        double latitude = center.getLatitudeInDegrees();
        double longitude = center.getLongitudeInDegrees();
        double deltaLatitude = radiusMeters / METERS_PER_DEGREE_LATITUDE;
        double deltaLongitude = radiusMeters / (METERS_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(latitude)));
        return new GeoboundingBox(
                new Location(latitude + deltaLatitude, longitude - deltaLongitude),
                new Location(latitude - deltaLatitude, longitude + deltaLongitude));
    }

    public static void showNoUserLocationToast() {
        CustomToast.makeText(R.string.error_location_not_found).show();
    }

    public static void showLocationPermissionNotGrantedToast() {
        CustomToast.makeText(R.string.error_location_permission_not_granted_nearby).show();
    }

    //endregion

    //region Users

    /**
     * Maps a user object of the server; null for null. AccountType is 1-based, and a missing or
     * unknown type is anonymous. Email is "" rather than null, because the own profile checks it.
     */
    public static UserInfo getUser(JSONObject json) {
        if (json == null) {
            return null;
        }

        UserInfo user = new UserInfo();
        user.userID = optString(json, "Uid");
        user.userName = optString(json, "Name");
        user.externalUserId = optString(json, "ExternalId");
        int accountType = json.optInt("AccountType", 0);
        UserInfo.AccountType[] accountTypes = UserInfo.AccountType.values();
        user.accountType = accountType >= 1 && accountType <= accountTypes.length
                ? accountTypes[accountType - 1]
                : UserInfo.AccountType.anonymous;
        String email = optString(json, "Email");
        user.email = email == null ? "" : email;
        user.homeName = optString(json, "HomeCity");
        double homeLatitude = json.optDouble("HomeLatitude");
        double homeLongitude = json.optDouble("HomeLongitude");
        if (!Double.isNaN(homeLatitude) && !Double.isNaN(homeLongitude)) {
            user.homeLocation = new Location(homeLatitude, homeLongitude);
        }
        user.contactSettingNotification = json.optBoolean("ContactSettingNotification");
        user.contactSettingEmail = json.optBoolean("ContactSettingEmail");
        return user;
    }

    /**
     * Null for a missing key or a JSON null (optString would give "" or "null").
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    //endregion

    //region App

    public static boolean isReleaseBuild() {
        return !BuildConfig.DEBUG;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static int getAppVersion() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Tells the user that the app cannot go on and starts it again from its launch screen. Used
     * when the device could not be registered.
     */
    public static void showRestartDialog() {
        final Activity activity = App.currentActivityContext;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.action_failed)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(intent);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Asks the launcher to pin a shortcut to the app.
     */
    public static void createShortcut() {
        Context context = App.getContext();
        try {
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN);
                ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, MAIN_SHORTCUT_ID)
                        .setShortLabel(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                        .setIntent(intent);
                if (context.getApplicationInfo().icon != 0) {
                    builder.setIcon(IconCompat.createWithResource(context, context.getApplicationInfo().icon));
                }
                ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
            }
        } catch (Exception ex) {
            Instrumentation.LogException(ex);
        }
    }

    /**
     * The overlay drawn over the base, scaled to the base's size; the base alone without overlay.
     */
    public static Bitmap combineBitmaps(Bitmap base, Bitmap overlay) {
        if (overlay == null) {
            return base;
        }

        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(overlay, null, new Rect(0, 0, base.getWidth(), base.getHeight()), null);
        return result;
    }

    //endregion
}
