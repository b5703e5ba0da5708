/*
 * Covers three ways into a place's stories: a place tile on the browse screen, a search that picks
 * an entity from the suggestions, and a story's button for more stories nearby. Each test drives
 * the screens through BrowseTest's helpers and waits for SearchByPlaceResultFragment to be the
 * shown screen. It then checks the request sent to the server along with the header or cards
 * shown.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.BrowseTest.choose;
import static com.obririo.hashmaps.BrowseTest.endCard;
import static com.obririo.hashmaps.BrowseTest.openBrowse;
import static com.obririo.hashmaps.BrowseTest.requested;
import static com.obririo.hashmaps.BrowseTest.shown;
import static com.obririo.hashmaps.BrowseTest.storyFromNotification;
import static com.obririo.hashmaps.BrowseTest.tapTile;
import static com.obririo.hashmaps.BrowseTest.texts;
import static com.obririo.hashmaps.BrowseTest.typingPause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.FiltersActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.TagDetailActivity;
import com.obririo.hashmaps.fragment.SearchByPlaceResultFragment;
import com.obririo.hashmaps.fragment.SearchTextSuggestionsFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PlaceSearchTest extends AppTestCase {

    @Test
    public void placeStoriesWithItsMapAndFilters() {
        final MainActivity main = openBrowse();
        // Paris, Portland, San Francisco, Seattle
        tapTile(main, R.id.fragment_search_places, 3);
        waitFor("the place's stories", () -> shown(main) instanceof SearchByPlaceResultFragment);
        final View screen = shown(main).getView();
        final ViewPager cards = screen.findViewById(R.id.viewpager);
        // The pager holds 11 pages, one more than the 10 results asked for. Reaching that count
        // means the first answer has arrived.
        waitFor("the Seattle stories", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 11);
        // The city is requested with placeType=2, region and country. The areas in the other tests
        // are requested with placeType=1.
        assertTrue(requested("GET /api/v2/SearchTagsByPlace?placeName=Seattle&placeType=2&startIndex=0&resultsCount=10&placeRegion=Washington&placeCountry=United+States"));
        assertTrue(texts(cards).contains("A sundial you stand on"));

        final View mapIcon = screen.findViewById(R.id.header_secondary_right_icon);
        waitFor("the map icon", () -> mapIcon.getVisibility() == View.VISIBLE);
        mapIcon.performClick();
        // getNextStartedActivity hands out started intents in order, so the map's intent is taken
        // before the filters icon is tapped.
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(ExploreMapActivity.class.getName(), map.getComponent().getClassName());

        screen.findViewById(R.id.header_primary_right_icon).performClick();
        Intent filters = shadowOf(main).getNextStartedActivity();
        assertEquals(FiltersActivity.class.getName(), filters.getComponent().getClassName());
    }

    @Test
    public void anEntitysStoriesEndWithItsSurroundingArea() {
        final MainActivity main = openBrowse();
        main.findViewById(R.id.SearchByPlaceBar).performClick();
        waitFor("the search box", () -> shown(main) instanceof SearchTextSuggestionsFragment);
        final AutoCompleteTextView box = main.findViewById(R.id.SearchByPlaceInput);
        box.setText("pike");
        typingPause();
        // The suggestions are waited on after the typing pause. Choosing the only item, the
        // market, opens that entity's results.
        waitFor("the market", () -> box.getAdapter().getCount() == 1);
        choose(box, 0);
        waitFor("the market's stories", () -> shown(main) instanceof SearchByPlaceResultFragment);
        final ViewPager cards = shown(main).getView().findViewById(R.id.viewpager);
        // Three pages for two stories: the last page is the end card, which endCard finds once the
        // pager is on page 1.
        waitFor("its two stories", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 3);
        assertTrue(requested("GET /api/v2/SearchTagsByEntity?entityId=e01&startIndex=0&resultsCount=10"));

        cards.setCurrentItem(1);
        View end = endCard(cards);
        assertTrue(texts(end).contains(main.getString(R.string.error_no_card_search_entity)));
        TextView explore = end.findViewById(R.id.error_card_button_1);
        // The end card's first button names the entity's surrounding area. Tapping it searches
        // that area as a place with placeType=1, and the area's full name becomes the header.
        assertEquals("Explore Downtown, Seattle, Washington", explore.getText().toString());
        explore.performClick();
        waitFor("the area's stories", () -> requested("GET /api/v2/SearchTagsByPlace?placeName=Downtown&placeType=1&startIndex=0&resultsCount=10&placeRegion=Washington&placeCountry=United+States"));
        assertEquals("Downtown, Seattle, Washington", ((TextView) shown(main).getView().findViewById(R.id.header_text)).getText().toString());
    }

    @Test
    public void aStorysMoreStoriesOpenItsAreasStories() {
        // Starts the app with a tagId extra, as a notification tap does, and opens story t05 from
        // it.
        ActivityController<MainActivity> main = BrowseTest.launch(new Intent().putExtra("tagId", "t05"));
        final TagDetailActivity story = storyFromNotification(main);
        final View more = story.findViewById(R.id.activity_tag_detail_nearby_stories_button);
        // The nearby button gets a click listener only once the story's place is known, so the
        // test waits for that listener.
        waitFor("the story's place", () -> more.hasOnClickListeners());
        assertEquals("More stories near Capitol Hill, Seattle, Washington",
                texts(story.findViewById(R.id.activity_tag_detail_nearby_stories_text)).get(0));

        more.performClick();
        // The intent the story started is delivered to the running MainActivity through newIntent,
        // which must switch it to the area's results.
        main.newIntent(shadowOf(story).getNextStartedActivity());
        final MainActivity app = main.get();
        waitFor("the area's stories", () -> shown(app) instanceof SearchByPlaceResultFragment);
        assertEquals("Capitol Hill, Seattle, Washington", ((TextView) shown(app).getView().findViewById(R.id.header_text)).getText().toString());
        waitFor("the request", () -> requested("GET /api/v2/SearchTagsByPlace?placeName=Capitol+Hill&placeType=1&startIndex=0&resultsCount=10&placeRegion=Washington"));
    }
}
