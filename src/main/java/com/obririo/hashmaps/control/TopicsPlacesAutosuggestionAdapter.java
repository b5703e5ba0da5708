/*
 * Adapter for a search-suggestion dropdown mixing topics and places. Callers store results with
 * addSearchResults, which wraps each one and marks the first non-topic that follows a topic. The
 * filter ignores the typed constraint and publishes the stored list, a single NO_RESULTS item when
 * the list is empty, or nothing when it is null. getView inflates each row, bolds the part
 * matching the search key, adjusts dividers, and logs a search with no results after a one-second
 * delay unless a real row is bound first.
 */
package com.obririo.hashmaps.control;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.fragment.SearchTextSuggestionsFragment;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.TopicsPlacesAutosuggestionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicsPlacesAutosuggestionAdapter extends ArrayAdapter<TopicsPlacesAutosuggestionItem> implements Filterable {

    /**
     * Null means no results are stored and the filter shows nothing; an empty list means the
     * search found nothing.
     */
    private List<TopicsPlacesAutosuggestionItem> mSearchResults;
    /**
     * When true, the row at position 1 also hides its line divider, like the row at position 0.
     */
    private boolean mIsCurrentLocationItemShowing;

    /**
     * Used for bold highlighting, as the text returned on selection, and in no-result logging.
     */
    private String mSearchKey;

    private Runnable mLogNoResultRunnable;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * adapter.
     */
    private Handler mLogNoResultHandler = new Handler();

    public TopicsPlacesAutosuggestionAdapter(SearchTextSuggestionsFragment parent) {
        super(parent.getContext(), R.layout.search_autosuggestion_item);
    }

    private Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Picking a suggestion writes back the stored search key, not the item's display name.
            return mSearchKey;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<TopicsPlacesAutosuggestionItem> matches = getMatches();
            filterResults.values = matches;
            filterResults.count = matches.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                clear();
                // The cast holds because getMatches only returns ArrayList instances.
                addAll((ArrayList<TopicsPlacesAutosuggestionItem>) results.values);
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public void addSearchResults(List<Searchable> searchResults) {
        // An empty key makes getHighlightedSpannable return early, so no text is bolded.
        addSearchResults(searchResults, "");
    }

    public void addSearchResults(List<Searchable> searchResults, String searchKey) {
        mSearchKey = searchKey;

        if (searchResults == null) {
            mSearchResults = null;
        } else {
            mSearchResults = new ArrayList<>();
            // Set after each topic and cleared at the next non-topic, which is marked
            // PLACE_FIRST_ITEM: for [T1, T2, P1, P2], only P1 is marked; for [P1, T1, P2], only P2
            // is.
            boolean isFirstPlaceItem = false;
            for (Searchable item : searchResults) {
                if (isFirstPlaceItem && item.getSearchableType() != Searchable.Type.TOPIC) {
                    isFirstPlaceItem = false;
                    mSearchResults.add(new TopicsPlacesAutosuggestionItem(item, TopicsPlacesAutosuggestionItem.Type.PLACE_FIRST_ITEM));
                } else {
                    if (item.getSearchableType() == Searchable.Type.TOPIC) {
                        isFirstPlaceItem = true;
                    }

                    mSearchResults.add(new TopicsPlacesAutosuggestionItem(item));
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call inflates a fresh row.
        View rowView = LayoutInflater.from(getContext())
                .inflate(R.layout.search_autosuggestion_item, parent, false);

        TopicsPlacesAutosuggestionItem autosuggestionItem = getItem(position);
        TextView suggestion = (TextView) rowView.findViewById(R.id.search_autosuggestion_item_text);

        if (autosuggestionItem.getType() == TopicsPlacesAutosuggestionItem.Type.NO_RESULTS) {
            // At most one no-result log is pending; it fires after 1000 ms unless a real row is
            // bound first and cancels it below.
            if (mLogNoResultRunnable == null) {
                mLogNoResultRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchKey != null) {
                            Instrumentation.LogPlaceSearchNoResult(mSearchKey);
                            mLogNoResultRunnable = null;
                        }
                    }
                };

                mLogNoResultHandler.postDelayed(mLogNoResultRunnable, 1000);
            }
        } else {
            if (mLogNoResultRunnable != null) {
                mLogNoResultHandler.removeCallbacks(mLogNoResultRunnable);
                mLogNoResultRunnable = null;
            }

            rowView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Hides the keyboard as a touch starts, and returns false so the list
                        // still handles the tap.
                        App.currentActivityContext.hideSoftKeyboard();
                    }

                    return false;
                }
            });
        }

        switch (autosuggestionItem.getType()) {
            case NO_RESULTS:
                suggestion.setText(App.currentActivityContext.getString(R.string.fragment_search_no_result));
                suggestion.setTextColor(App.currentActivityContext.getResources().getColor(R.color.colorPrimaryDark));
                break;
            case PLACE_FIRST_ITEM:
                rowView.findViewById(R.id.search_autosuggestion_item_line_divider).setVisibility(View.GONE);
                rowView.findViewById(R.id.search_autosuggestion_item_module_divider).setVisibility(View.VISIBLE);
                suggestion.setText(getHighlightedSpannable(autosuggestionItem.getDisplayName(), mSearchKey));
                break;
            // Falls through to default: the current-location row shows its bottom divider and then
            // gets highlighted text like a normal row.
            case CURRENT_LOCATION:
                rowView.findViewById(R.id.search_autosuggestion_item_line_divider_bottom).setVisibility(View.VISIBLE);
            default:
                suggestion.setText(getHighlightedSpannable(autosuggestionItem.getDisplayName(), mSearchKey));
                break;
        }

        // The first row never shows the line divider above it.
        if (position == 0 || (mIsCurrentLocationItemShowing && position == 1)) {
            rowView.findViewById(R.id.search_autosuggestion_item_line_divider).setVisibility(View.GONE);
        }

        return rowView;
    }

    private List<TopicsPlacesAutosuggestionItem> getMatches() {
        List<TopicsPlacesAutosuggestionItem> sourceList;

        // Null gives an empty list; empty gives a single NO_RESULTS row; otherwise the stored list
        // itself is returned.
        if (mSearchResults == null) {
            sourceList = new ArrayList<>();
        } else {
            if (mSearchResults.isEmpty()) {
                sourceList = new ArrayList<>();
                sourceList.add(TopicsPlacesAutosuggestionItem.NO_RESULTS);
            } else {
                sourceList = mSearchResults;
            }
        }

        return sourceList;
    }

    /**
     * Bolds the first case-insensitive occurrence of searchKey in displayString, skipping commas
     * and whitespace on both sides. For "New York, NY" and key "york,ny", the key becomes "yorkny"
     * and the simplified text "NewYorkNY". The match starts at 3 and ends at 3+6-1=8, which map
     * back to display indices 4 and 11, giving a span of 4 to 12 over "York, NY".
     */
    private Spannable getHighlightedSpannable(String displayString, String searchKey) {
        Spannable spannableResult = new SpannableString(displayString);

        if (searchKey == null || searchKey.isEmpty()) {
            return spannableResult;
        }

        // Remove all commas and whitespaces, we will remove them too when processing searchKey. So they will not effect indexOf()
        StringBuilder simplifiedDisplayString = new StringBuilder();
        searchKey = searchKey.replaceAll(",|\\s+", "");

        // Maps each position in the simplified string back to its index in displayString. The
        // simplified string is built here, a char at a time, so it keeps one char per index.
        List<Integer> displayLocationIndicesToProcess = new ArrayList<>();
        for (int i = 0; i < displayString.length(); i++) {
            char character = displayString.charAt(i);
            if (!Character.isWhitespace(character) && character != ',') {
                displayLocationIndicesToProcess.add(i);
                simplifiedDisplayString.append(character);
            }
        }

        // Case is ignored a char at a time: lower-casing a whole string can lengthen it, as the
        // dotted capital I becomes two chars.
        Matcher match = Pattern.compile(Pattern.quote(searchKey), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(simplifiedDisplayString);
        // -1 when the key does not occur, leaving the text unstyled.
        int targetStartIndexInSimplifiedDisplayString = match.find() ? match.start() : -1;
        if (targetStartIndexInSimplifiedDisplayString >= 0) {
            int targetEndIndexInSimplifiedDisplayString = targetStartIndexInSimplifiedDisplayString + searchKey.length() - 1;
            // The mapped end index gets +1 because span ends are exclusive.
            spannableResult.setSpan(new StyleSpan(Typeface.BOLD),
                    displayLocationIndicesToProcess.get(targetStartIndexInSimplifiedDisplayString),
                    displayLocationIndicesToProcess.get(targetEndIndexInSimplifiedDisplayString) + 1,
                    0);
        }

        return spannableResult;
    }
}
