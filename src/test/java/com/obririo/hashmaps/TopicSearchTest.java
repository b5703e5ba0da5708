/*
 * Covers the stories screen for a browse topic: the nearby search around the device or the home
 * location, and the switch to a topic-wide search. The radius dropdown and the end card's buttons
 * both change which request is sent, and the chosen radius index is saved to LocalStorage. Tests
 * set the device position or home location before opening the screen, because the first request
 * depends on it.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.BrowseTest.denyLocation;
import static com.obririo.hashmaps.BrowseTest.endCard;
import static com.obririo.hashmaps.BrowseTest.openBrowse;
import static com.obririo.hashmaps.BrowseTest.placeDeviceAt;
import static com.obririo.hashmaps.BrowseTest.requested;
import static com.obririo.hashmaps.BrowseTest.shown;
import static com.obririo.hashmaps.BrowseTest.tapTile;
import static com.obririo.hashmaps.BrowseTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.fragment.SearchByTopicResultFragment;
import com.obririo.hashmaps.helper.LocalStorage;

import org.junit.Test;

public class TopicSearchTest extends AppTestCase {

    @Test
    public void topicStoriesNearbyThenEverywhere() {
        // The device position is sent with six decimals, and the default radius index gives the
        // 16093 metres seen in the request.
        placeDeviceAt(47.6097, -122.3422);
        final MainActivity main = openBrowse();
        tapTile(main, R.id.fragment_search_topics, 0);
        waitFor("the topic's stories", () -> shown(main) instanceof SearchByTopicResultFragment);
        final View screen = shown(main).getView();
        final ViewPager cards = screen.findViewById(R.id.viewpager);
        waitFor("the nearby stories", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 6);
        assertTrue(requested("GET /api/v2/SearchTagsNearby?categoryid=1&userLat=47.609700&userLon=-122.342200&exploreRadiusInMeters=16093&startIndex=0&resultsCount=10"));
        // Tile 0 is category 1, whose header reads "HISTORY".
        assertEquals("HISTORY", ((TextView) screen.findViewById(R.id.header_text)).getText().toString());
        assertTrue(texts(cards).contains("The market that refused to close"));

        ((Spinner) screen.findViewById(R.id.header_search_radius_dropdown)).setSelection(5);
        waitFor("every History story", () -> cards.getAdapter().getCount() == 11);
        assertTrue(requested("GET /api/v2/SearchTagsByTopic?categoryId=1&startIndex=0&resultsCount=10"));
        assertEquals(5, LocalStorage.getSearchRadiusIndex());
    }

    @Test
    public void theEndOfANearbySearchOffersEverywhere() {
        placeDeviceAt(47.6097, -122.3422);
        final MainActivity main = openBrowse();
        // The index is set before the tile is tapped, so the first request already uses 1609
        // metres.
        LocalStorage.setSearchRadiusIndex(0);
        tapTile(main, R.id.fragment_search_topics, 0);
        waitFor("the topic's stories", () -> shown(main) instanceof SearchByTopicResultFragment);
        final ViewPager cards = shown(main).getView().findViewById(R.id.viewpager);
        // within a mile of the market: the market and the Space Needle
        waitFor("the stories within a mile", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 3);
        // Moving to the second card asks for the next page, starting at index 2, after the two
        // stories already loaded.
        cards.setCurrentItem(1);
        waitFor("the next page", () -> requested("GET /api/v2/SearchTagsNearby?categoryid=1&userLat=47.609700&userLon=-122.342200&exploreRadiusInMeters=1609&startIndex=2"));
        View end = endCard(cards);
        assertTrue(texts(end).contains(main.getString(R.string.error_no_card_nearby_increase_distance)));
        // The end card's first button sends the same topic-wide request as the dropdown's last
        // entry.
        TextView everywhere = end.findViewById(R.id.error_card_button_1);
        assertEquals("Browse: Everywhere", everywhere.getText().toString());

        everywhere.performClick();
        waitFor("every History story", () -> cards.getAdapter().getCount() == 11);
        assertTrue(requested("GET /api/v2/SearchTagsByTopic?categoryId=1&startIndex=0&resultsCount=10"));
    }

    @Test
    public void withoutLocationItSearchesAroundHomeOrAsksForAccess() {
        final MainActivity main = openBrowse();
        // No device position is set, so with home location on, the nearby request is centred on
        // the stored home coordinates.
        LocalStorage.setUserHomeLocation(45.5152, -122.6784);
        User.setIsUsingHomeLocation(true);
        tapTile(main, R.id.fragment_search_topics, 0);
        waitFor("the topic's stories", () -> shown(main) instanceof SearchByTopicResultFragment);
        final View screen = shown(main).getView();
        final ViewPager cards = screen.findViewById(R.id.viewpager);
        // Portland's History story: the stone house in Forest Park
        waitFor("the stories around home", () -> cards.getAdapter().getCount() == 2);
        // Only the start of the query string is matched, so the formatted latitude needs to begin
        // with 45.515.
        assertTrue(requested("GET /api/v2/SearchTagsNearby?categoryid=1&userLat=45.515"));

        User.setIsUsingHomeLocation(false);
        ((Spinner) screen.findViewById(R.id.header_search_radius_dropdown)).setSelection(3);
        // The main looper is idled so the dropdown's selection is handled before location access
        // is denied.
        shadowOf(Looper.getMainLooper()).idle();
        denyLocation(main);
        View end = endCard(cards);
        assertTrue(texts(end).contains("Allow location access to see History stories (Within 25 miles)."));
        // The end card names the topic and the radius (index 3 reads "Within 25 miles"), and its
        // second button offers the home location instead.
        assertEquals(main.getString(R.string.error_card_use_home_location),
                ((TextView) end.findViewById(R.id.error_card_button_2)).getText().toString());
    }
}
