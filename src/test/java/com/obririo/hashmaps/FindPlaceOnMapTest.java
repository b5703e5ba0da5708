/*
 * Tests the place search on the Seattle map. The test types part of a name and waits for the
 * AutoSuggest answer, then picks the single suggestion. It then checks the JavaScript sent to the
 * web map, the box's second lookup for the chosen name, and the pins loaded after the page reports
 * its new bounds.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.BrowseTest.choose;
import static com.obririo.hashmaps.BrowseTest.requested;
import static com.obririo.hashmaps.BrowseTest.typingPause;
import static com.obririo.hashmaps.ExploreMapTest.lastScript;
import static com.obririo.hashmaps.ExploreMapTest.mapOf;
import static com.obririo.hashmaps.ExploreMapTest.mapOfSeattle;
import static com.obririo.hashmaps.ExploreMapTest.page;
import static com.obririo.hashmaps.ExploreMapTest.pageShows;
import static com.obririo.hashmaps.ExploreMapTest.pins;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.control.WebViewMapControl;
import com.obririo.hashmaps.model.BingPlaceAutosuggestionItem;

import org.junit.Test;

public class FindPlaceOnMapTest extends AppTestCase {

    @Test
    public void choosingAPlaceRecentresTheMapOnItsStories() throws Exception {
        final ExploreMapActivity activity = mapOfSeattle();
        final WebViewMapControl map = mapOf(activity);

        final AutoCompleteTextView box = activity.findViewById(R.id.SearchByPlaceInput);
        box.setText("Portl");
        typingPause();
        waitFor("the places", () -> box.getAdapter().getCount() == 1);
        // After the typing pause, the lookup must ask AutoSuggest for exactly the typed text,
        // limited to places.
        assertTrue(requested("GET /bingapis/api/v6/Places/AutoSuggest?q=Portl&types=place"));
        assertEquals("Portland, US", ((BingPlaceAutosuggestionItem) box.getAdapter().getItem(0)).getDisplayName());

        choose(box, 0);
        // The script itself is the failure message, so a wrong centre call shows up in the output.
        assertTrue(lastScript(map), lastScript(map).startsWith("javascript:setCenterAndZoom(45.5"));
        // the chosen name fills the box, and its search lists the place again
        assertEquals("Portland, US", box.getText().toString());
        typingPause();
        // The chosen name is URL-encoded in the second lookup: "Portland, US" becomes
        // "Portland%2C+US". The wait also requires that suggestion's get() to be non-null.
        waitFor("the chosen place", () -> requested("GET /bingapis/api/v6/Places/AutoSuggest?q=Portland%2C+US")
                && box.getAdapter().getCount() == 1
                && ((BingPlaceAutosuggestionItem) box.getAdapter().getItem(0)).get() != null);
        // The page is made to report Portland's bounds at zoom 11. The onMapChange event then
        // leads to an exploremap request, in which 45.60 and -122.80 appear as 45.6 and -122.8.
        pageShows(map, 45.60, -122.80, 45.43, -122.55, 11);
        page(map, "onMapChange");
        waitFor("Portland's pins", () -> lastScript(map).startsWith("javascript:addPins("));
        assertTrue(requested("GET /api/v2/exploremap?south=45.43&west=-122.8&north=45.6&east=-122.55"));
        assertEquals(5, pins(map).length());
    }
}
