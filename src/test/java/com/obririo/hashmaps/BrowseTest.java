/*
 * Drives a signed-in app's footer Browse screen against the replacement server and checks its
 * topic and place rows, its map preview, its "see more" tiles and where the preview's map is
 * centred. Each test starts MainActivity through launch(), clicks the footer, then polls with
 * waitFor, which runs the main looper until the answers from the network threads have been posted
 * back. Assertions about traffic read ReplacementServer's request log through count() and
 * requested(), so they depend on what the app sent, not only on what it drew.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.control.ErrorCard;
import com.obririo.hashmaps.fragment.SearchByPlaceResultFragment;
import com.obririo.hashmaps.fragment.SearchByTopicResultFragment;
import com.obririo.hashmaps.fragment.SearchFragment;
import com.obririo.hashmaps.fragment.SearchTextSuggestionsFragment;
import com.obririo.hashmaps.helper.LocalStorage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import replacement.ReplacementServer;

public class BrowseTest extends AppTestCase {

    /** A returning user with a token and chosen topics starts the app: it opens on Discover. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // The stores must come before setup(), because setup() creates, starts and resumes the
        // activity in one call, and the activity reads this state as it starts.
        LocalStorage.storeRegistrationId("device-browse");
        LocalStorage.storeUserIdAndToken("u1", "sk-u1-5f2c");
        LocalStorage.setInterestsSelected(true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity startSignedIn() {
        return BrowseTest.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** The story that the app, started from a notification about it, opens. */
    static TagDetailActivity storyFromNotification(ActivityController<MainActivity> main) {
        // getNextStartedActivity() takes the next intent the main activity started. The same
        // intent then builds TagDetailActivity, so its extras reach the story screen unchanged.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TagDetailActivity.class, intent).setup().get();
    }

    /** Location granted and the device's GPS at the given point. */
    static void placeDeviceAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and the GPS provider enabled before simulateLocation(), so the
        // fix is set on a provider the app is allowed to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
    }

    /** The user answers the app's location permission request with "deny". */
    static void denyLocation(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The denial is answered with the request's own code and permissions, so the activity can
        // match it to the request it made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
    }

    /** The end card of a story pager, once shown (it may wait half a second for its view). */
    static View endCard(final ViewPager cards) {
        // Each poll also moves the looper clock on by 100 ms. waitFor's own idle() runs only tasks
        // already due, so without this a delayed post such as the card's half-second wait would
        // never come due.
        waitFor("the end card", () -> {
            typingPause();
            View card = cards.findViewWithTag(ErrorCard.class.getSimpleName());
            return card != null && card.findViewById(R.id.error_card_root).getVisibility() == View.VISIBLE;
        });
        // The card is looked up again because the lambda can only return a boolean, not the view
        // it found.
        return cards.findViewWithTag(ErrorCard.class.getSimpleName());
    }

    /** Footer Browse, once its topic and place rows have loaded. */
    static MainActivity openBrowse() {
        final MainActivity main = startSignedIn();
        main.findViewById(R.id.searchButton).performClick();
        waitFor("the browse rows", () -> {
            RecyclerView topics = main.findViewById(R.id.fragment_search_topics);
            RecyclerView places = main.findViewById(R.id.fragment_search_places);
            // More than one item is required because each row ends with its "see more" tile, so a
            // count of 1 is that tile alone. The null check covers the time before the Browse
            // fragment has inflated.
            return topics != null && topics.getAdapter().getItemCount() > 1 && places.getAdapter().getItemCount() > 1;
        });
        return main;
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    /** Runs the main looper's clock on, for the screens' typing delays. */
    static void typingPause() {
        // idleFor() advances the paused main looper's clock and runs every task that falls due
        // within those 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Every text shown under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only visible TextViews, including subclasses such as buttons, add text. A ViewGroup's
        // children are searched whatever the group's own visibility, depth first, so the order
        // follows the child order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps the tile at the position of a Browse row, scrolled into view. */
    static void tapTile(MainActivity main, int row, final int position) {
        final RecyclerView list = main.findViewById(row);
        // The view holder for a position that is off screen stays null until the RecyclerView lays
        // out on the looper, so the scroll is followed by a wait before the click.
        list.scrollToPosition(position);
        waitFor("the tile", () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Picks the suggestion at the position in the box's dropdown, as a tap on it does. */
    static void choose(AutoCompleteTextView box, int position) {
        // The dropdown must be shown first so that a popup list exists. The adapter builds the
        // row's view, and the position doubles as the item id.
        box.showDropDown();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Lets the app's requests still under way answer now, not into the next test's app. */
    static int count(String start) {
        int n = 0;
        // A request counts when its logged text begins with start, so a prefix matches any longer
        // path or query. For example, "GET /virtualearth/REST/v1/Imagery/Map/Road/45.5152" matches
        // a request carrying any longitude after that latitude.
        for (String request : ReplacementServer.requests()) {
            if (request.startsWith(start)) {
                n++;
            }
        }
        return n;
    }

    static boolean requested(String start) {
        return count(start) > 0;
    }

    @Test
    public void browseShowsTopicAndPlaceRowsAndTheMapPreview() {
        // The location is placed before Browse opens, so it is already there when the screen looks
        // for the device's position.
        placeDeviceAt(47.6097, -122.3422);
        final MainActivity main = openBrowse();
        assertTrue(shown(main) instanceof SearchFragment);
        RecyclerView topics = main.findViewById(R.id.fragment_search_topics);
        RecyclerView places = main.findViewById(R.id.fragment_search_places);
        // 8 topics and the 4 cities, each row with its "see more" tile last
        assertEquals(9, topics.getAdapter().getItemCount());
        assertEquals(5, places.getAdapter().getItemCount());
        assertEquals("HISTORY", texts(topics.getChildAt(0)).get(0));
        assertEquals("PARIS, ILE-DE-FRANCE, FRANCE", texts(places.getChildAt(0)).get(0));

        waitFor("the map preview", () -> main.findViewById(R.id.fragment_search_explore_map).hasOnClickListeners());
        // The request path carries the simulated GPS coordinates, which shows the preview was
        // centred on the device.
        assertTrue(requested("GET /virtualearth/REST/v1/Imagery/Map/Road/47.6097,-122.3422/12"));
        main.findViewById(R.id.fragment_search_explore_map).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(ExploreMapActivity.class.getName(), map.getComponent().getClassName());

        tapTile(main, R.id.fragment_search_topics, 0);
        waitFor("the topic's stories", () -> shown(main) instanceof SearchByTopicResultFragment);
        main.onBackPressed();
        waitFor("browse again", () -> shown(main) instanceof SearchFragment);
        tapTile(main, R.id.fragment_search_places, 0);
        waitFor("the place's stories", () -> shown(main) instanceof SearchByPlaceResultFragment);
    }

    @Test
    public void seeMoreTilesOpenTheSearchWithTheirRowsList() {
        final MainActivity main = openBrowse();
        tapTile(main, R.id.fragment_search_topics, 8);
        waitFor("the topic search", () -> shown(main) instanceof SearchTextSuggestionsFragment);
        AutoCompleteTextView box = main.findViewById(R.id.SearchByPlaceInput);
        assertEquals(8, box.getAdapter().getCount());
        assertEquals(main.getString(R.string.fragment_search_input_hint_topics), box.getHint().toString());
        main.onBackPressed();
        waitFor("browse again", () -> shown(main) instanceof SearchFragment);

        tapTile(main, R.id.fragment_search_places, 4);
        waitFor("the place search", () -> shown(main) instanceof SearchTextSuggestionsFragment);
        box = main.findViewById(R.id.SearchByPlaceInput);
        assertEquals(4, box.getAdapter().getCount());
        // the rows' own lists: no request beyond Browse's two
        assertEquals(2, count("GET /api/v2/GetSuggestions"));
    }

    @Test
    public void theMapPreviewFallsBackToHomeThenTheDefaultPlace() {
        final MainActivity main = startSignedIn();
        // The home location is set after startup but before Browse opens, so the preview reads it
        // when it first loads.
        LocalStorage.setUserHomeLocation(45.5152, -122.6784);
        User.setIsUsingHomeLocation(true);
        main.findViewById(R.id.searchButton).performClick();
        waitFor("the home map", () -> requested("GET /virtualearth/REST/v1/Imagery/Map/Road/45.5152"));

        // Going to Discover and back makes Browse load again. The idle() calls run the fragment
        // changes in between. With home off and no location permission, the app asks for it, and
        // the denial leaves only the default place for the map.
        User.setIsUsingHomeLocation(false);
        main.findViewById(R.id.discoverButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.searchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        denyLocation(main);
        waitFor("the default map", () -> requested("GET /virtualearth/REST/v1/Imagery/Map/Road/47.6811981201172,-122.120697021484/12"));
    }
}
