/*
 * Robolectric tests of the Nearby feed. Each test grants a location or saves a home location,
 * launches the signed-in main activity, opens the Nearby pager (or the topic search pager), then
 * checks the request recorded by ReplacementServer and the cards shown. giveLocation sets up the
 * shadowed LocationManager before launch. openNearby and header find the fragment tagged
 * "NearMeFragment". lastRequest reads the recorded requests from newest to oldest. The chosen
 * radius lives in LocalStorage's search radius index, which both the dropdown and the end card
 * change, so tests that need a starting radius set it before launching.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.DiscoverTest.cards;
import static com.obririo.hashmaps.DiscoverTest.endCard;
import static com.obririo.hashmaps.DiscoverTest.errorCard;
import static com.obririo.hashmaps.DiscoverTest.errorMessage;
import static com.obririo.hashmaps.DiscoverTest.launchSignedIn;
import static com.obririo.hashmaps.DiscoverTest.swipeTo;
import static com.obririo.hashmaps.DiscoverTest.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.LocalStorage;
import com.microsoft.bing.maps.GeoboundingBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import replacement.ReplacementServer;

public class NearbyTest extends AppTestCase {

    /**
     * The device position used by most tests. Requests show it with six decimals, as
     * userLat=47.606200&userLon=-122.332100.
     */
    private static final double SEATTLE_LAT = 47.6062;
    private static final double SEATTLE_LON = -122.3321;

    /** Picks the radius as the dropdown does, once; Robolectric's spinner shadow would pick it twice. */
    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws Exception {
        // Cleared after every test, failing ones included, because a system property is
        // process-wide and would otherwise stay set for later test classes in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The Robolectric application's location service. giveLocation and the no-location test change
     * its providers through shadowOf.
     */
    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location permission granted and the device where the given coordinates are. */
    static void giveLocation(double latitude, double longitude) {
        // Steps run in this order: grant the permission, enable the GPS provider, then store a fix
        // for that provider stamped with the current time. Only the GPS provider is enabled and
        // given a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Clicks the Near Me footer button and hands back the fragment's card pager through
     * DiscoverTest.cards.
     */
    static ViewPager openNearby(MainActivity main) {
        main.findViewById(R.id.nearMeButton).performClick();
        return cards(main, "NearMeFragment");
    }

    /**
     * The Nearby fragment's root view, which holds the radius dropdown, the map icon and the
     * pager. It throws NullPointerException if no fragment with that tag has been added.
     */
    static View header(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("NearMeFragment").getView();
    }

    /**
     * Searches from the newest request backwards, so the latest call to the endpoint wins.
     * Appending "?" stops "GetTagsNearMe" from matching "GetTagsNearMeSeen?…", because that text
     * does not contain "GetTagsNearMe?". The method returns null when no request matches, which is
     * why the 50-mile wait checks for null first.
     */
    static String lastRequest(String endpoint) {
        List<String> requests = ReplacementServer.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).contains(endpoint + "?")) {
                return requests.get(i);
            }
        }
        return null;
    }

    /** The text of the app's last toast, or null when the last popup is none. */
    static String toastText() {
        // Returns null both when no popup has been shown and when the latest popup has no
        // custom_toast_message view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView message = popup == null ? null : (TextView) popup.getContentView().findViewById(R.id.custom_toast_message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void nearbyShowsTheStoriesWithinTheChosenRadiusWithTheirDistance() {
        giveLocation(SEATTLE_LAT, SEATTLE_LON);
        MainActivity main = launchSignedIn();
        ViewPager pager = openNearby(main);
        // With no saved index, the feed asks for 16093 m, about ten miles, at the device's
        // coordinates.
        assertTrue(lastRequest("GetTagsNearMe").contains("userLat=47.606200&userLon=-122.332100&exploreRadiusInMeters=16093"));
        assertEquals(11, pager.getAdapter().getCount());
        assertEquals("t01", tag(pager, 0).id);
        View card = StoryCardTest.currentCard(pager);
        assertEquals(View.VISIBLE, card.findViewById(R.id.TagDistance).getVisibility());
        // The distance line is visible and shows the distance in miles on the first card.
        assertEquals("0.5 mi", ((TextView) card.findViewById(R.id.TagDistance)).getText().toString());

        ((Spinner) header(main).findViewById(R.id.header_search_radius_dropdown)).setSelection(0);
        // Index 0 is the one-mile choice (1609 m). The trailing "&" matters: without it,
        // "exploreRadiusInMeters=1609" is a prefix of the earlier "=16093" request, and the wait
        // would pass at once.
        waitFor("the one-mile feed", () -> lastRequest("GetTagsNearMe").contains("exploreRadiusInMeters=1609&"));
        // The dropdown choice is saved, so later launches start from the one-mile radius.
        assertEquals(0, LocalStorage.getSearchRadiusIndex());
        ViewPager near = cards(main, "NearMeFragment");
        assertEquals(3, near.getAdapter().getCount());
    }

    @Test
    public void theEndCardWidensTheRadiusAndThenSeenStoriesFollow() {
        // Starting at index 0 (one mile) gives three pages, and the second is the error card that
        // offers a wider radius.
        LocalStorage.setSearchRadiusIndex(0);
        giveLocation(SEATTLE_LAT, SEATTLE_LON);
        MainActivity main = launchSignedIn();
        ViewPager pager = openNearby(main);
        assertEquals(3, pager.getAdapter().getCount());
        swipeTo(pager, 1);
        assertEquals(main.getString(R.string.error_no_card_nearby_increase_distance), errorMessage(pager));
        TextView wider = (TextView) errorCard(pager).findViewById(R.id.error_card_button_1);
        // The button names the wider radius it will switch to. Clicking it below lands on 50
        // miles, which is index 4.
        assertEquals("Browse: Within 50 miles", wider.getText().toString());

        wider.performClick();
        // The wider feed asks for 80467 m, about 50 miles. The null check guards against
        // lastRequest finding no request yet.
        waitFor("the 50-mile feed", () -> lastRequest("GetTagsNearMe") != null
                && lastRequest("GetTagsNearMe").contains("exploreRadiusInMeters=80467&"));
        pager = cards(main, "NearMeFragment");
        assertEquals(4, LocalStorage.getSearchRadiusIndex());
        assertEquals(10, pager.getAdapter().getCount());
        // Swiping through pages 1 to 8 brings the pager near the end of the ten pages. A
        // GetTagsNearMeSeen request with the same 50-mile radius is then expected, and page 9
        // holds t01.
        for (int i = 1; i <= 8; i++) {
            swipeTo(pager, i);
        }
        assertTrue(lastRequest("GetTagsNearMeSeen").contains("exploreRadiusInMeters=80467"));
        assertEquals("t01", tag(pager, 9).id);
    }

    @Test
    public void withoutALocationTheErrorCardOffersTheHomeLocationWhichTheFeedThenUses() {
        // The permission is granted but both the GPS and network providers are off, so no fix
        // exists. A home location is saved for the error card to offer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocalStorage.setUserHomeLocation(45.5152, -122.6784);
        MainActivity main = launchSignedIn();
        main.findViewById(R.id.nearMeButton).performClick();
        waitFor("Nearby", () -> main.getSupportFragmentManager().findFragmentByTag("NearMeFragment") != null);
        ViewPager pager = (ViewPager) header(main).findViewById(R.id.viewpager);
        assertEquals(main.getString(R.string.error_location_disabled_nearby), endCard(pager));
        // The dialog shown with the location-disabled card has a positive button. Clicking it and
        // idling the main looper starts the system's location source settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // After that, the error card's first button offers a refresh and its second offers the
        // saved home location.
        assertEquals(main.getString(R.string.refresh),
                ((TextView) errorCard(pager).findViewById(R.id.error_card_button_1)).getText().toString());
        TextView home = (TextView) errorCard(pager).findViewById(R.id.error_card_button_2);
        assertEquals(main.getString(R.string.error_card_use_home_location), home.getText().toString());

        home.performClick();
        pager = cards(main, "NearMeFragment");
        // The sent coordinates differ from the saved ones in the last digits (45.5152 is sent as
        // 45.515202), so the check matches the text actually sent rather than the literal passed
        // to setUserHomeLocation.
        assertTrue(lastRequest("GetTagsNearMe").contains("userLat=45.515202&userLon=-122.678398"));
        assertEquals("t11", tag(pager, 0).id);

        // A live location, once there, takes over from the home location.
        giveLocation(SEATTLE_LAT, SEATTLE_LON);
        // Once a fix exists, opening Nearby again asks with the live coordinates, shows the
        // override toast and stops using the home location.
        main.findViewById(R.id.nearMeButton).performClick();
        waitFor("the live-location feed", () -> lastRequest("GetTagsNearMe").contains("userLat=47.606200"));
        assertEquals(main.getString(R.string.location_found_override_home_location), toastText());
        assertEquals(false, User.isUsingHomeLocation());
    }

    @Test
    public void theMapIconOpensTheMapOnTheRadiusBox() {
        giveLocation(SEATTLE_LAT, SEATTLE_LON);
        MainActivity main = launchSignedIn();
        openNearby(main);
        header(main).findViewById(R.id.header_secondary_right_icon).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(ExploreMapActivity.class.getName(), map.getComponent().getClassName());
        // The map screen gets its bounds through ExtraValueHelper under "explore_map_bounds", not
        // through the intent.
        GeoboundingBox box = (GeoboundingBox) ExtraValueHelper.getExtra("explore_map_bounds");
        // The box extends the 16093 m radius on each side at about 111,320 m per degree of
        // latitude: 16093 / 111320 ≈ 0.144566°, so north ≈ 47.750766 and south ≈ 47.461634,
        // checked to within 1e-6.
        assertEquals(SEATTLE_LAT + 16093 / 111320.0, box.north, 1e-6);
        assertEquals(SEATTLE_LAT - 16093 / 111320.0, box.south, 1e-6);
        // Longitude is only checked to bracket the centre, because the width of a degree of
        // longitude depends on latitude.
        assertTrue(box.west < SEATTLE_LON && box.east > SEATTLE_LON);
    }

    @Test
    public void theTopicEndCardBrowsesEverywhere() {
        // At the one-mile radius the first topic has only one story page plus the end card.
        LocalStorage.setSearchRadiusIndex(0);
        giveLocation(SEATTLE_LAT, SEATTLE_LON);
        MainActivity main = launchSignedIn();
        main.findViewById(R.id.searchButton).performClick();
        waitFor("the topics", () -> main.findViewById(R.id.fragment_search_topics) != null
                && ((ViewGroup) main.findViewById(R.id.fragment_search_topics)).getChildCount() > 0);
        ViewGroup topics = (ViewGroup) main.findViewById(R.id.fragment_search_topics);
        // The first topic child sends categoryid=1 to SearchTagsNearby with the device's
        // coordinates and 1609 m.
        topics.getChildAt(0).performClick();
        ViewPager pager = cards(main, "SearchByTopicResultFragment");
        assertTrue(lastRequest("SearchTagsNearby").contains("categoryid=1&userLat=47.606200&userLon=-122.332100&exploreRadiusInMeters=1609&"));
        assertEquals(2, pager.getAdapter().getCount());
        // Pages are changed directly rather than through swipeTo. endCard reads the message of the
        // card on the current page.
        pager.setCurrentItem(1);
        assertEquals(main.getString(R.string.error_no_card_nearby_increase_distance), endCard(pager));
        TextView everywhere = (TextView) errorCard(pager).findViewById(R.id.error_card_button_1);
        assertEquals("Browse: Everywhere", everywhere.getText().toString());

        // "Everywhere" switches to the SearchTagsByTopic endpoint from startIndex 0. That endpoint
        // spells categoryId with a capital I, and contains() is case-sensitive.
        everywhere.performClick();
        waitFor("the topic everywhere", () -> lastRequest("SearchTagsByTopic") != null);
        assertTrue(lastRequest("SearchTagsByTopic").contains("categoryId=1&startIndex=0"));
        assertEquals(11, cards(main, "SearchByTopicResultFragment").getAdapter().getCount());
    }
}
