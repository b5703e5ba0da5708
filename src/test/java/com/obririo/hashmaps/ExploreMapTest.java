/*
 * Tests the explore map screen, whose map is a WebView page, without running that page. Helpers
 * stand in for both sides of the bridge: the app's calls into the page are read back as the last
 * javascript: URL the WebView loaded, and the page's calls into the app are made by reflection on
 * the object registered as "Android". The usual order is pageLoaded, then pageShows to report the
 * bounds, then mapReady. After mapReady the app fetches stories for those bounds and sends them in
 * an addPins script, and onPinsAdded answers it. The screen is built from the intent that Browse's
 * map preview, a place result or a story's map button starts.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.BrowseTest.denyLocation;
import static com.obririo.hashmaps.BrowseTest.openBrowse;
import static com.obririo.hashmaps.BrowseTest.placeDeviceAt;
import static com.obririo.hashmaps.BrowseTest.requested;
import static com.obririo.hashmaps.BrowseTest.shown;
import static com.obririo.hashmaps.BrowseTest.storyFromNotification;
import static com.obririo.hashmaps.BrowseTest.tapTile;
import static com.obririo.hashmaps.BrowseTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.FiltersActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.control.PreviewCardsPagerAdapter;
import com.obririo.hashmaps.control.WebViewMapControl;
import com.obririo.hashmaps.fragment.SearchByPlaceResultFragment;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.model.HashTag;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ExploreMapTest extends AppTestCase {

    /** Browse's map preview, tapped: the map screen it starts. */
    static ExploreMapActivity openMapFromBrowse() {
        final MainActivity main = openBrowse();
        // The preview gets its click listener only once it is ready, so an earlier click would
        // start nothing.
        waitFor("the map preview", () -> main.findViewById(R.id.fragment_search_explore_map).hasOnClickListeners());
        main.findViewById(R.id.fragment_search_explore_map).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The shadow only records the started intent, so it is replayed into a new activity taken
        // through its full setup lifecycle.
        return Robolectric.buildActivity(ExploreMapActivity.class, intent).setup().get();
    }

    static WebViewMapControl mapOf(ExploreMapActivity activity) {
        ViewGroup container = activity.findViewById(R.id.activity_map_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            // The map control is found by its type among the container's children.
            if (container.getChildAt(i) instanceof WebViewMapControl) {
                return (WebViewMapControl) container.getChildAt(i);
            }
        }
        throw new AssertionError("no map");
    }

    static String lastScript(WebViewMapControl map) {
        // Only the most recent load is kept, so each assertion must follow the call it checks with
        // no other script in between.
        return shadowOf(map).getLastLoadedUrl();
    }

    /** The WebView has finished loading Map.html. */
    static void pageLoaded(WebViewMapControl map) {
        // onPageFinished is called by hand with the asset URL, standing for the page having
        // loaded.
        shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/Map.html");
    }

    /** Calls the bridge method that Map.html calls on window.Android. */
    static void page(WebViewMapControl map, String name, Object... args) {
        Object android = shadowOf(map).getJavascriptInterface("Android");
        try {
            // Takes the first public method with the given name and argument count; invoke unboxes
            // the boxed doubles to match primitive parameters.
            for (Method method : android.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    method.invoke(android, args);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** The page reports the view it shows, as its report() does. */
    static void pageShows(WebViewMapControl map, double north, double west, double south, double east, double zoom) {
        // The centre is the midpoint of the bounds: north 47.70 and south 47.52 give a centre
        // latitude of 47.61.
        page(map, "setBounds", north, west, south, east, (north + south) / 2, (west + east) / 2, zoom);
    }

    static JSONArray pins(WebViewMapControl map) throws Exception {
        String script = lastScript(map);
        assertTrue(script, script.startsWith("javascript:addPins("));
        // Strips the addPins( prefix and the closing bracket to leave the JSON array argument; a
        // failed check prints the script it saw.
        return new JSONArray(script.substring("javascript:addPins(".length(), script.length() - 1));
    }

    @Test
    public void theViewsStoriesShowAsPinsAndAPinOpensItsStory() throws Exception {
        placeDeviceAt(47.6097, -122.3422);
        final ExploreMapActivity activity = openMapFromBrowse();
        final WebViewMapControl map = mapOf(activity);
        pageLoaded(map);
        // Before any bounds are reported, the map loads centred on the device position at zoom 11.
        assertEquals("javascript:loadMapCenterZoom('bing-maps-key',47.6097,-122.3422,11.0)", lastScript(map));

        pageShows(map, 47.70, -122.45, 47.52, -122.25, 11);
        page(map, "mapReady");
        waitFor("the pins", () -> lastScript(map).startsWith("javascript:addPins("));
        // The exploremap query carries the reported bounds, with 47.70 written as 47.7.
        assertTrue(requested("GET /api/v2/exploremap?south=47.52&west=-122.45&north=47.7&east=-122.25"));
        JSONArray pins = pins(map);
        assertEquals(10, pins.length());
        page(map, "onPinsAdded");
        // The spinner hides only after the page confirms that the pins were added.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_map_spinner).getVisibility());

        page(map, "selectTag", "t05");
        final ViewPager cards = activity.findViewById(R.id.preview_card_view_pager);
        // Selecting a pin moves the preview pager to that story.
        assertEquals("t05", ((PreviewCardsPagerAdapter) cards.getAdapter()).getItem(cards.getCurrentItem()).id);
        waitFor("the story's card", () -> texts(cards).contains("A water tower with a view"));
        View card = cards.getChildAt(0);
        // The pager's child views are not in page order, so the card is found by its title text,
        // with the first child as fallback.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (texts(cards.getChildAt(i)).contains("A water tower with a view")) {
                card = cards.getChildAt(i);
            }
        }
        card.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The opened story is read back from ExtraValueHelper under the key tag_detail_tag.
        assertEquals("t05", ((HashTag) ExtraValueHelper.getExtra("tag_detail_tag")).id);
    }

    /** Map.html has loaded and shows the seed's Seattle stories: the map as a user finds it. */
    static ExploreMapActivity mapOfSeattle() {
        placeDeviceAt(47.6097, -122.3422);
        ExploreMapActivity activity = openMapFromBrowse();
        showSeattle(mapOf(activity));
        return activity;
    }

    static void showSeattle(final WebViewMapControl map) {
        // The WebView client has to be set before pageLoaded can call onPageFinished on it.
        waitFor("the map to load", () -> shadowOf(map).getWebViewClient() != null);
        pageLoaded(map);
        pageShows(map, 47.70, -122.45, 47.52, -122.25, 11);
        page(map, "mapReady");
        waitFor("the pins", () -> lastScript(map).startsWith("javascript:addPins("));
        page(map, "onPinsAdded");
    }

    @Test
    public void zoomedOutTheMapAsksToZoomInAndTheToastZoomsIn() {
        ExploreMapActivity activity = mapOfSeattle();
        final WebViewMapControl map = mapOf(activity);
        // A view spanning 3 degrees of latitude at zoom 6 is too far out, so the map clears its
        // pins and shows the zoom-in toast.
        pageShows(map, 49.0, -124.0, 46.0, -120.0, 6);
        page(map, "onMapChange");
        // Runs the main looper so the posted toast is shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:clear(true)", lastScript(map));
        PopupWindow toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        assertTrue(texts(toast.getContentView()).contains(activity.getString(R.string.activity_map_zoom_far_alert)));

        toast.getContentView().performClick();
        // Tapping the toast sets zoom 9 and dismisses it; reporting a zoom-9 view afterwards loads
        // pins again.
        assertEquals("javascript:setZoom(9)", lastScript(map));
        assertFalse(toast.isShowing());
        pageShows(map, 47.90, -122.80, 47.30, -121.90, 9);
        page(map, "onMapChange");
        waitFor("the pins", () -> lastScript(map).startsWith("javascript:addPins("));
    }

    @Test
    public void locateMeRecentresAndTheLayersButtonSwitchesRoadAndAerial() {
        ExploreMapActivity activity = mapOfSeattle();
        final WebViewMapControl map = mapOf(activity);
        // The device moves after the map is up, so locate-me has to use the new position, still at
        // zoom 11.
        placeDeviceAt(47.6205, -122.3493);
        activity.findViewById(R.id.activity_map_locate_me).performClick();
        waitFor("the map to recentre", () -> lastScript(map).startsWith("javascript:setCenterAndZoom("));
        assertEquals("javascript:setCenterAndZoom(47.6205,-122.3493,11.0)", lastScript(map));

        activity.findViewById(R.id.activity_map_layers).performClick();
        // Each click on the layers button alternates between aerial and the light canvas style.
        assertEquals("javascript:setMapAerial()", lastScript(map));
        activity.findViewById(R.id.activity_map_layers).performClick();
        assertEquals("javascript:setMapCanvasLight()", lastScript(map));
    }

    @Test
    public void filtersReloadOnlyTheirStoriesPins() throws Exception {
        final ExploreMapActivity activity = mapOfSeattle();
        final WebViewMapControl map = mapOf(activity);
        activity.findViewById(R.id.activity_map_filter_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, intent).setup().get();
        final ViewGroup toDo = filters.findViewById(R.id.activity_filters_to_do_layout);
        // The to-do filters come from the server as three rows, the first being the eat and drink
        // category.
        waitFor("the filters", () -> toDo.getChildCount() == 3);
        assertEquals("EAT & DRINK", texts(toDo.getChildAt(0)).get(0));
        toDo.getChildAt(0).performClick();
        filters.findViewById(R.id.activity_filters_apply).performClick();

        waitFor("the filtered pins", () -> lastScript(map).startsWith("javascript:addPins("));
        // The chosen category adds catId=3 to the same bounds query.
        assertTrue(requested("GET /api/v2/exploremap?south=47.52&west=-122.45&north=47.7&east=-122.25&catId=3"));
        // the market, and the restaurant that turns
        assertEquals(2, pins(map).length());
        // The badge marks that a filter is active.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_map_filter_badge).getVisibility());
    }

    @Test
    public void aMapTurnedWithTheDeviceAsksOnceForTheFilteredPins() {
        placeDeviceAt(47.6097, -122.3422);
        final MainActivity main = openBrowse();
        waitFor("the map preview", () -> main.findViewById(R.id.fragment_search_explore_map).hasOnClickListeners());
        main.findViewById(R.id.fragment_search_explore_map).performClick();
        ActivityController<ExploreMapActivity> controller = Robolectric.buildActivity(ExploreMapActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        showSeattle(mapOf(controller.get()));
        // setQualifiers followed by configurationChange recreates the activity in landscape, and
        // the recreated activity's map is brought up again before filtering.
        RuntimeEnvironment.setQualifiers("+land");
        ExploreMapActivity activity = controller.configurationChange().get();
        showSeattle(mapOf(activity));

        activity.findViewById(R.id.activity_map_filter_button).performClick();
        final FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final ViewGroup toDo = filters.findViewById(R.id.activity_filters_to_do_layout);
        waitFor("the filters", () -> toDo.getChildCount() == 3);
        toDo.getChildAt(0).performClick();
        filters.findViewById(R.id.activity_filters_apply).performClick();
        // Once all requests have settled, the filtered query must have gone out exactly once after
        // the turn.
        waitForRequests();
        assertEquals(1, BrowseTest.count("GET /api/v2/exploremap?south=47.52&west=-122.45&north=47.7&east=-122.25&catId=3"));
    }

    @Test
    public void theMapOpensOnAPlacesBoxOrWithoutLocationOnTheDefaultView() {
        final MainActivity main = openBrowse();
        // Tile index 3 of the places section leads to a place result whose header shows a map
        // icon.
        tapTile(main, R.id.fragment_search_places, 3);
        waitFor("Seattle's map icon", () -> shown(main) instanceof SearchByPlaceResultFragment
                && shown(main).getView().findViewById(R.id.header_secondary_right_icon).getVisibility() == View.VISIBLE);
        shown(main).getView().findViewById(R.id.header_secondary_right_icon).performClick();
        ExploreMapActivity activity = Robolectric.buildActivity(ExploreMapActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        pageLoaded(mapOf(activity));
        // A place opens the map on its bounding box with loadMapBounds rather than a centre; only
        // the start of the script is checked.
        assertTrue(lastScript(mapOf(activity)), lastScript(mapOf(activity)).startsWith("javascript:loadMapBounds('bing-maps-key',47.74"));

        // Opened with no extras and with location denied, the map falls back to a fixed default
        // centre.
        activity = Robolectric.buildActivity(ExploreMapActivity.class,
                new Intent(activity, ExploreMapActivity.class)).setup().get();
        denyLocation(activity);
        pageLoaded(mapOf(activity));
        assertEquals("javascript:loadMapCenterZoom('bing-maps-key',47.6811981201172,-122.120697021484,11.0)",
                lastScript(mapOf(activity)));
    }

    @Test
    public void aStorysMapOpensOnItWithItsPinSelected() {
        // Launching with a tagId extra opens that story's detail screen, as a notification would.
        final TagDetailActivity story = storyFromNotification(BrowseTest.launch(new Intent().putExtra("tagId", "t05")));
        // the entity card comes with the story's detail from the server
        waitFor("the story's map", () -> story.findViewById(R.id.entity_card_map_view_map_button) != null
                && story.findViewById(R.id.entity_card_map_view_map_button).hasOnClickListeners());
        story.findViewById(R.id.entity_card_map_view_map_button).performClick();
        ExploreMapActivity activity = Robolectric.buildActivity(ExploreMapActivity.class,
                shadowOf(story).getNextStartedActivity()).setup().get();
        WebViewMapControl map = mapOf(activity);
        pageLoaded(map);
        // the park's point, as the story's float coordinates give it
        assertEquals("javascript:loadMapCenterZoom('bing-maps-key',47.63019943237305,-122.31529998779297,11.0)", lastScript(map));
        pageShows(map, 47.68, -122.40, 47.58, -122.23, 11);
        page(map, "mapReady");
        // With a story given, mapReady adds padding for the preview card and refreshes, and no
        // stories are fetched for the bounds.
        assertEquals("javascript:addPreviewCardViewportPaddingAndRefresh()", lastScript(map));
        assertFalse(requested("GET /api/v2/exploremap"));
    }
}
