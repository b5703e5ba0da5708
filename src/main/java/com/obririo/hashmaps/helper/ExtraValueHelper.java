/*
 * Keeps one process-wide map from string keys to arbitrary objects, so any code can leave a value
 * under a key for other code to pick up later; the constants are the key names. A put with an
 * existing key replaces the earlier value. Values stay until removed or clear is called, so a
 * reader that wants one-time delivery should use getAndRemoveExtra.
 */
package com.obririo.hashmaps.helper;

import java.util.HashMap;

public class ExtraValueHelper {

    public static final String KEY_RESET_FRAGMENTS = "reset_fragments";

    /**
     * Tag Detail Extra Keys
     */
    public static final String KEY_TAG_DETAIL_ENTER_TRANSITION = "tag_detail_enter_transition";
    public static final String KEY_TAG_DETAIL_TAG_ID = "tag_detail_tag_id";
    public static final String KEY_TAG_DETAIL_TAG = "tag_detail_tag";

    public static final String KEY_IMAGE_DETAIL_TAG = "image_detail_tag";
    public static final String KEY_IMAGE_DETAIL_CURRENT_IMAGE = "image_detail_currentImage";
    public static final String KEY_IMAGE_DETAIL_ENTER_TRANSITION = "image_detail_enter_transition";

    public static final String KEY_EXPLORE_MAP_TAG_ID = "explore_map_tag_id";
    public static final String KEY_EXPLORE_MAP_BOUNDS = "explore_map_bounds";
    public static final String KEY_EXPLORE_MAP_FILTERS = "explore_map_filters";
    public static final String KEY_EXPLORE_MAP_CENTER = "explore_map_center";

    public static final String KEY_IF_REFRESH = "if_update";

    public static final String KEY_SAVE_MILESTONE_GROUP = "save_milestone_group";

    public static final String KEY_FILTER_SELECTED_FILTERS = "filter_selected_filters";
    public static final String KEY_FILTER_REQUEST_CLASS_NAME = "filter_request_class_name";
    public static final String KEY_SEARCH_CATEGORY = "search_category";
    public static final String KEY_SEARCH_MAIN = "search_main";
    public static final String KEY_SEARCH_PLACE = "search_place";

    public static final String KEY_FEEDBACK_TAG_ID = "feedback_tag_id";
    public static final String KEY_FEEDBACK_SCREENSHOTS = "feedback_screenshots";
    public static final String KEY_FEEDBACK_IS_SATISFIED = "feedback_is_satisfied";

    public static final String KEY_SOURCE_VIEWPAGER = "source_viewpager";

    /**
     * A static HashMap shared by every caller, with no synchronization. Null keys and values are
     * accepted, and both get methods return null for a missing key as well as for a stored null.
     */
    private static HashMap<String, Object> ExtraValue = new HashMap<>();

    public static void putExtra(String extraKey, Object extraValue) {
        ExtraValue.put(extraKey, extraValue);
    }

    public static Object getExtra(String extraKey) {
        return ExtraValue.get(extraKey);
    }

    /**
     * Reads and then removes, so a second call with the same key returns null. For example,
     * putExtra(KEY_TAG_DETAIL_TAG, tag) followed by two calls yields tag, then null.
     */
    public static Object getAndRemoveExtra(String extraKey) {
        Object extraValue = ExtraValue.get(extraKey);
        ExtraValue.remove(extraKey);
        return extraValue;
    }

    public static void removeExtra(String extraKey) {
        ExtraValue.remove(extraKey);
    }

    /**
     * Drops every entry at once, including entries other code has not read yet.
     */
    public static void clear() {
        ExtraValue.clear();
    }
}
