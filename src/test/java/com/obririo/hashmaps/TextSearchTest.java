/*
 * Drives the text search on the browse screen: typing into the autocomplete box, waiting out the
 * typing pause, and reading the suggestion list the server returns. Choosing a suggestion switches
 * to the topic or place results fragment, and clearing the box reloads the full list of topics and
 * cities. Assertions check both the shown fragment and the exact suggestion requests sent to the
 * server.
 */
package com.obririo.hashmaps;

import static com.obririo.hashmaps.BrowseTest.choose;
import static com.obririo.hashmaps.BrowseTest.openBrowse;
import static com.obririo.hashmaps.BrowseTest.requested;
import static com.obririo.hashmaps.BrowseTest.shown;
import static com.obririo.hashmaps.BrowseTest.typingPause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.fragment.SearchByPlaceResultFragment;
import com.obririo.hashmaps.fragment.SearchByTopicResultFragment;
import com.obririo.hashmaps.fragment.SearchTextSuggestionsFragment;
import com.obririo.hashmaps.model.TopicsPlacesAutosuggestionItem;

import org.junit.Test;

public class TextSearchTest extends AppTestCase {

    /**
     * Returns the display name of the suggestion at that position; the cast holds because the
     * box's adapter is filled with TopicsPlacesAutosuggestionItem entries.
     */
    static String item(ListAdapter adapter, int position) {
        return ((TopicsPlacesAutosuggestionItem) adapter.getItem(position)).getDisplayName();
    }

    @Test
    public void typingListsTopicsThenPlacesAndChoosingOneOpensItsStories() {
        final MainActivity main = openBrowse();
        main.findViewById(R.id.SearchByPlaceBar).performClick();
        waitFor("the search box", () -> shown(main) instanceof SearchTextSuggestionsFragment);
        final AutoCompleteTextView box = main.findViewById(R.id.SearchByPlaceInput);

        box.setText("art");
        // Suggestions are requested only after the typing pause, so the tests call typingPause
        // before waiting for them.
        typingPause();
        waitFor("the suggestions", () -> box.getAdapter().getCount() == 2);
        assertEquals("Art", item(box.getAdapter(), 0));
        // Topics come before places: for "art" the topic is at position 0 and the place at
        // position 1.
        assertEquals("Canal Saint-Martin", item(box.getAdapter(), 1));

        choose(box, 1);
        // Choosing the place opens its results and requests the first page of ten stories for its
        // entity id.
        waitFor("the place's stories", () -> shown(main) instanceof SearchByPlaceResultFragment
                && requested("GET /api/v2/SearchTagsByEntity?entityId=e17&startIndex=0&resultsCount=10"));
    }

    @Test
    public void noMatchShowsNoResultsAndClearingResetsToEveryTopicAndCity() {
        final MainActivity main = openBrowse();
        main.findViewById(R.id.fragment_search_topics_button).performClick();
        waitFor("the topic search", () -> shown(main) instanceof SearchTextSuggestionsFragment);
        final AutoCompleteTextView box = main.findViewById(R.id.SearchByPlaceInput);

        box.setText("zzz");
        typingPause();
        // Starting from the topics button makes the query a type 1 search.
        waitFor("the answer", () -> requested("GET /api/v2/GetSuggestions?query=zzz&type=1"));
        // An empty answer is shown as a single NO_RESULTS row rather than an empty list.
        waitFor("no results", () -> box.getAdapter().getCount() == 1
                && ((TopicsPlacesAutosuggestionItem) box.getAdapter().getItem(0)).getType() == TopicsPlacesAutosuggestionItem.Type.NO_RESULTS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.SearchByPlaceClear).getVisibility());

        // Clearing sends an empty type 0 query, which returns every topic and city (12 rows) and
        // switches the hint to the combined one.
        main.findViewById(R.id.SearchByPlaceClear).performClick();
        waitFor("every topic and city", () -> box.getAdapter().getCount() == 12);
        assertTrue(requested("GET /api/v2/GetSuggestions?query=&type=0"));
        assertEquals("", box.getText().toString());
        assertEquals(main.getString(R.string.fragment_search_input_hint_both), box.getHint().toString());
        // Position 8 is the first place, so positions 0 to 7 are topics.
        assertEquals(TopicsPlacesAutosuggestionItem.Type.PLACE_FIRST_ITEM,
                ((TopicsPlacesAutosuggestionItem) box.getAdapter().getItem(8)).getType());
        // The clear button is shown only while the box has text.
        assertEquals(View.GONE, main.findViewById(R.id.SearchByPlaceClear).getVisibility());
    }

    @Test
    public void choosingATopicOpensItsStories() {
        final MainActivity main = openBrowse();
        main.findViewById(R.id.SearchByPlaceBar).performClick();
        waitFor("the search box", () -> shown(main) instanceof SearchTextSuggestionsFragment);
        final AutoCompleteTextView box = main.findViewById(R.id.SearchByPlaceInput);
        box.setText("music");
        typingPause();
        // "music" matches exactly one topic, and choosing it opens that topic's results with its
        // header in capitals.
        waitFor("the topic", () -> box.getAdapter().getCount() == 1);
        choose(box, 0);
        waitFor("the topic's stories", () -> shown(main) instanceof SearchByTopicResultFragment);
        assertEquals("MUSIC", ((TextView) shown(main).getView().findViewById(R.id.header_text)).getText().toString());
    }
}
