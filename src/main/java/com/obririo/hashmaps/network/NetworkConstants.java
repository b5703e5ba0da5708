/*
 * Central table of URL templates and request settings for the network layer. Most HashMaps API
 * endpoints are built by joining the protocol and API host from BuildConfig with an endpoint name,
 * so the build configuration decides which server every request reaches. Entries ending in "?" are
 * completed later by NetworkRequestAsync.getUrlWithExtraParams, which appends HASH_MAPS_API_SUFFIX
 * right after the "?". Entries with %s, %d or %f placeholders must first be filled with
 * String.format, using matching argument types in the order they appear. Blob URLs share the
 * protocol but use a separate blob host.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.BuildConfig;

import java.util.Locale;

/**
 * Network constants
 */
public class NetworkConstants {

    /**
     * The three entity-explore templates differ only in their query extras. BUSINESS takes two %s
     * (query, then ypid), OTHER takes only the query, and SATORI puts its second argument inside a
     * quoted sid filter. String.format inserts arguments verbatim, so callers must encode them
     * first.
     */
    public static final String BING_ENTITY_BUSINESS_URL_FORMAT = "https://www.obririo.com/entityexplore?q=%s&ypid=%s";
    public static final String BING_ENTITY_OTHER_URL_FORMAT = "https://www.obririo.com/entityexplore?q=%s";
    public static final String BING_ENTITY_SATORI_URL_FORMAT = "https://www.obririo.com/entityexplore?q=%s&filters=sid:\"%s\"";

    /**
     * Thirty seconds, given in milliseconds (30 * 1000 = 30000).
     */
    public static final int NETWORK_TIMEOUT = 30 * 1000; // 30s

    // Hashmaps
    public static final int DEVICE_TYPE_ANDROID = 2;

    /**
     * The concatenation adds no separators, so the configured protocol and host must already carry
     * them (for example a protocol ending in "://" and a host ending in "/") for endpoint names to
     * join into a valid URL.
     */
    public static final String HASH_MAPS_PROTOCOL = BuildConfig.SERVICE_PROTOCOL;
    public static final String HASH_MAPS_HOST = BuildConfig.HASH_MAPS_API_HOST;
    public static final String HASH_MAPS_BLOB_HOST = BuildConfig.HASH_MAPS_BLOB_HOST;
    public static final String HASH_MAPS_API_PREFIX = HASH_MAPS_PROTOCOL + HASH_MAPS_HOST;

    /**
     * Has no leading "?" or "&" because getUrlWithExtraParams picks the separator from how the URL
     * ends.
     */
    public static final String HASH_MAPS_API_SUFFIX = "deviceType=Android&version=1.1.9";

    /**
     * When this is passed to String.format for the %f templates below, a fixed US locale keeps the
     * decimal separator a period whatever the device locale is.
     */
    public static final Locale DEFAULT_LOCALE = Locale.US;
    /**
     * Takes two %f coordinates. The key is concatenated from BuildConfig once, at class
     * initialisation.
     */
    public static final String REVERSE_GEOCODE_URL_FORMAT = BuildConfig.VIRTUAL_EARTH_URL + "REST/v1/Locations/%f,%f?key=" + BuildConfig.BING_MAPS_KEY;
    /**
     * One %s path segment, then two %d values for the mapSize width and height. The zoom level is
     * fixed at 12.
     */
    public static final String STATIC_MAP_URL_FORMAT = BuildConfig.VIRTUAL_EARTH_URL + "REST/v1/Imagery/Map/Road/%s/12?mapSize=%d,%d&dpi=large&key=" + BuildConfig.BING_MAPS_KEY;
    /**
     * The single %s is the search query, and the app id is appended from BuildConfig.
     */
    public static final String BING_PLACES_AUTOSUGGEST_API_URL_FORMAT = BuildConfig.BING_APIS_URL + "api/v6/Places/AutoSuggest?q=%s&types=place&structuredaddress=true&appid=" + BuildConfig.BING_PLACES_API_APP_ID;
    public static final String BING_PLACES_SEARCH_URL_FORMAT = BuildConfig.OBRIRIO_URL + "api/v7/places/search?q=%s&appid=" + BuildConfig.BING_PLACES_API_APP_ID;

    // GET URLs

    public static final String GET_CATEGORIES = HASH_MAPS_API_PREFIX + "GetCategories?";
    /**
     * These parameterless endpoints end in "?", so the suffix is appended directly, with no "&".
     */
    public static final String GET_FILTERS = HASH_MAPS_API_PREFIX + "GetFilters?";
    public static final String GET_PLACES = HASH_MAPS_API_PREFIX + "GetPlaces?";
    public static final String GET_SAVED_GROUPS = HASH_MAPS_API_PREFIX + "GetUserSavesGroups?";
    public static final String GET_TAGS = HASH_MAPS_API_PREFIX + "GetTags?";

    /**
     * Templates from here on contain placeholders. Once filled they no longer end in "?", so the
     * suffix is joined with "&".
     */
    public static final String GET_ENTITY_FACTS = HASH_MAPS_API_PREFIX + "GetEntityFacts?entityId=%s";
    public static final String GET_NOTIFICATIONS = HASH_MAPS_API_PREFIX + "GetNotifications?userId=%s" +
            "&startIndex=%d" +
            "&resultsCount=%d";
    /**
     * Page size is fixed at 10 in the URL itself; callers supply only tagId, startIndex and
     * nextOffsetAddCount.
     */
    public static final String GET_PHOTOS = HASH_MAPS_API_PREFIX + "GetTagPhotos?tagId=%s" +
            "&startIndex=%d" +
            "&resultsCount=10" +
            "&nextOffsetAddCount=%d";
    public static final String GET_PROFILE_PHOTO = HASH_MAPS_API_PREFIX + "GetUserPhoto?userId=%s" +
            "&size=%d" +
            "&accountType=%d";
    /**
     * Same endpoint as GET_SAVED_GROUPS, plus location filtering: two %f coordinates, then an
     * integer radius in meters.
     */
    public static final String GET_SAVED_GROUPS_NEAR_ME = HASH_MAPS_API_PREFIX + "GetUserSavesGroups?" +
            "userLat=%f" +
            "&userLon=%f" +
            "&exploreRadiusInMeters=%d";
    /**
     * All four edges are %s, so callers pass preformatted strings in the order south, west, north,
     * east.
     */
    public static final String GET_SEARCH_TAGS_BY_BOUNDING_BOX = HASH_MAPS_API_PREFIX + "exploremap?" +
            "south=%s" +
            "&west=%s" +
            "&north=%s" +
            "&east=%s";
    public static final String GET_SEARCH_TAGS_BY_ENTITY = HASH_MAPS_API_PREFIX + "SearchTagsByEntity?" +
            "entityId=%s" +
            "&startIndex=%d" +
            "&resultsCount=%d";
    public static final String GET_SEARCH_TAGS_BY_PLACE = HASH_MAPS_API_PREFIX + "SearchTagsByPlace?" +
            "placeName=%s" +
            "&placeType=%d" +
            "&startIndex=%d" +
            "&resultsCount=%d";
    public static final String GET_SEARCH_TAGS_BY_TOPIC = HASH_MAPS_API_PREFIX + "SearchTagsByTopic?" +
            "categoryId=%d" +
            "&startIndex=%d" +
            "&resultsCount=%d";
    /**
     * Note the lowercase "categoryid" filled by %s here, unlike the %d categoryId in
     * GET_SEARCH_TAGS_BY_TOPIC. It takes six arguments: category, lat, lon, radius, startIndex,
     * resultsCount.
     */
    public static final String GET_SEARCH_TAGS_BY_TOPIC_NEAR_ME = HASH_MAPS_API_PREFIX + "SearchTagsNearby?" +
            "categoryid=%s" +
            "&userLat=%f" +
            "&userLon=%f" +
            "&exploreRadiusInMeters=%d" +
            "&startIndex=%d" +
            "&resultsCount=%d";
    public static final String GET_TAGS_NEAR_ME = HASH_MAPS_API_PREFIX + "GetTagsNearMe?" +
            "userLat=%f" +
            "&userLon=%f" +
            "&exploreRadiusInMeters=%d";
    /**
     * Same as GET_TAGS_NEAR_ME plus a %d startIndex for paging.
     */
    public static final String GET_TAGS_NEAR_ME_SEEN = HASH_MAPS_API_PREFIX + "GetTagsNearMeSeen?" +
            "userLat=%f" +
            "&userLon=%f" +
            "&exploreRadiusInMeters=%d" +
            "&startIndex=%d";
    public static final String GET_TAGS_SEEN = HASH_MAPS_API_PREFIX + "GetTagsSeen?startIndex=%d";
    public static final String GET_TAG_BY_ID_URL_FORMAT = HASH_MAPS_API_PREFIX + "GetTagById?tagId=%s";
    /**
     * Takes the %s query text followed by a %d type.
     */
    public static final String GET_TOPICS_PLACES_SUGGESTIONS = HASH_MAPS_API_PREFIX +
            "GetSuggestions?query=%s&type=%d";
    public static final String GET_USER_INFO = HASH_MAPS_API_PREFIX + "GetUserInfo?userId=%s";
    public static final String GET_USER_SAVED_TAGS = HASH_MAPS_API_PREFIX + "GetUserSaves?resultsCount=%d";
    /**
     * Arguments in order: placeName %s, placeType %d, resultsCount %d.
     */
    public static final String GET_USER_SAVED_TAGS_BY_PLACE =  HASH_MAPS_API_PREFIX + "GetUserSavesByPlace?" +
            "placeName=%s" +
            "&placeType=%d" +
            "&resultsCount=%d";
    public static final String GET_USER_SAVED_TAGS_BY_TOPIC = HASH_MAPS_API_PREFIX + "GetUserSavesByTopic?" +
            "categoryId=%d" +
            "&resultsCount=%d";
    public static final String GET_USER_SAVED_TAGS_NEAR_ME = HASH_MAPS_API_PREFIX + "GetUserSavesNearMe?" +
            "userLat=%f" +
            "&userLon=%f" +
            "&exploreRadiusInMeters=%d" +
            "&resultsCount=%d";
    public static final String GET_USER_VISITED_TAGS = HASH_MAPS_API_PREFIX + "GetUserVisits?resultsCount=%d";

    // POST URLs
    public static final String POST_DEVICE_ID = HASH_MAPS_API_PREFIX + "RegisterDevice?";
    /**
     * POST endpoints end in "?" and send their data in the request body, which subclasses such as
     * PostComment build in getData.
     */
    public static final String POST_REFRESH_DEVICE = HASH_MAPS_API_PREFIX + "RefreshDevice?";
    public static final String POST_UPDATE_TAG_SCORE_URL_FORMAT = HASH_MAPS_API_PREFIX +
            "UpdateTagScore?";
    public static final String POST_USER_INTERESTS = HASH_MAPS_API_PREFIX +
            "SaveUserCategories?";
    public static final String POST_SAVE_URL_FORMAT = HASH_MAPS_API_PREFIX + "AddTagSaved?";
    public static final String POST_UNSAVE_URL_FORMAT = HASH_MAPS_API_PREFIX + "UndoTagSaved?";
    public static final String POST_VISIT_URL_FORMAT = HASH_MAPS_API_PREFIX + "AddTagVisited?";
    public static final String POST_UNVISIT_URL_FORMAT = HASH_MAPS_API_PREFIX + "UndoTagVisited?";

    /**
     * One %s photo name. TOPIC_PHOTO_URL_FORMAT appends ".jpg" itself, so callers pass the name
     * without an extension.
     */
    public static final String PHOTO_BLOB_URL_FORMAT = HASH_MAPS_PROTOCOL + HASH_MAPS_BLOB_HOST + "photos/%s";
    public static final String TOPIC_PHOTO_URL_FORMAT = HASH_MAPS_PROTOCOL + HASH_MAPS_BLOB_HOST + "topicphotos/%s.jpg";
    public static final String THUMBNAIL_BLOB_URL_FORMAT = HASH_MAPS_PROTOCOL + HASH_MAPS_BLOB_HOST + "thumbnails/%s";
    public static final String POST_LIKE_URL_FORMAT = HASH_MAPS_API_PREFIX + "AddTagLiked?";
    public static final String POST_DISLIKE_URL_FORMAT = HASH_MAPS_API_PREFIX + "AddTagDisLiked?";
    public static final String POST_COMMENT_URL_FORMAT = HASH_MAPS_API_PREFIX + "addcomment?";
    public static final String POST_USER_TAG_VIEW_URL_FORMAT = HASH_MAPS_API_PREFIX + "AddTagSeen?";

    public static final String SIGN_OUT_URL_FORMAT =
            HASH_MAPS_API_PREFIX + "SignOut?";
    public static final String ADD_USER_URL_FORMAT = HASH_MAPS_API_PREFIX + "AddUser?";
    public static final String DELETE_ACCOUNT_URL_FORMAT =
            HASH_MAPS_API_PREFIX + "DeleteUserAccount?";
    public static final String UPDATE_USER_INFO_URL_FORMAT =
            HASH_MAPS_API_PREFIX + "UpdateUserInfo?";
    public static final String UPDATE_USER_CONTACT_SETTINGS_URL_FORMAT = HASH_MAPS_API_PREFIX + "UpdateUserContactSetting?";
    public static final String FLAG_PHOTO_URL_FORMAT = HASH_MAPS_API_PREFIX + "FlagTagPhoto?";
    /**
     * Three %s arguments in order: tagId, userId, then the photo id. Because the result does not
     * end in "?", the suffix is added with "&".
     */
    public static final String DELETE_PHOTO_URL = HASH_MAPS_API_PREFIX + "DeleteTagPhoto?tagId=%s" +
                                                "&userId=%s" +
                                                "&azurePhotoGuidId=%s";
    public static final String FLAG_TAG_URL_FORMAT = HASH_MAPS_API_PREFIX + "FlagTag?";
    /**
     * A single %s for the tag id.
     */
    public static final String DELETE_TAG_URL = HASH_MAPS_API_PREFIX + "DeleteTag?tagId=%s";
    public static final String FLAG_COMMENT_URL = HASH_MAPS_API_PREFIX + "FlagTagComment?";
    /**
     * The order is commentId first, then tagId.
     */
    public static final String DELETE_COMMENT_URL = HASH_MAPS_API_PREFIX + "DeleteTagComment?commentId=%s&tagId=%s";

    public static final String BING_FEEDBACK_URL_FORMAT = BuildConfig.OBRIRIO_URL + "customerfeedback/queue/full/submission";
    /**
     * WEB_STORY_URL adds a story id as %s to the home URL, and SHARE_PARAMETER_TAG_ID names that
     * same "id" query key.
     */
    public static final String WEB_HOME_URL = "https://www.app-site.example";
    public static final String WEB_STORY_URL = WEB_HOME_URL + "/story/?id=%s";
    public static final String SHARE_PARAMETER_TAG_ID = "id";
    public static final String PRIVACY_POLICY_URL = "https://privacy.microsoft.com/en-us/privacystatement";
    public static final String TERMS_OF_USE_URL = "https://go.microsoft.com/fwlink/?LinkID=246338";

}
