/*
 * Feeds place suggestions into an autocomplete dropdown. addBingPlaces stores the wrapped places.
 * The filter does not match on the typed text: it publishes the stored list, a single no-results
 * item for an empty list, or an empty list for null. getView builds each row, styles the
 * no-results and current-location rows, and hides the soft keyboard when a row is touched.
 */
package com.obririo.hashmaps.control;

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
import com.obririo.hashmaps.model.BingPlace;
import com.obririo.hashmaps.model.BingPlaceAutosuggestionItem;

import java.util.ArrayList;
import java.util.List;

public class BingPlaceAutosuggestionAdapter
        extends ArrayAdapter<BingPlaceAutosuggestionItem>
        implements Filterable
{
    /**
     * The last constraint passed to the filter, returned as the text for a chosen suggestion.
     */
    private String mSearchKey;
    /**
     * Null and empty differ here: null publishes no rows, and empty publishes one no-results row.
     */
    private List<BingPlaceAutosuggestionItem> mBingPlaces;
    private final int mNoResultsTextResId;

    public BingPlaceAutosuggestionAdapter(int noResultsTextResId)
    {
        super(App.getContext(), R.layout.search_autosuggestion_item);
        mNoResultsTextResId = noResultsTextResId;
    }

    @Override
    public Filter getFilter()
    {
        return mFilter;
    }

    public void addBingPlaces(List<BingPlace> bingPlaces)
    {
        // A null list makes the next filter pass clear the dropdown.
        if (bingPlaces == null)
        {
            mBingPlaces = null;
        }
        else
        {
            mBingPlaces = new ArrayList<>();
            for (BingPlace place : bingPlaces)
            {
                mBingPlaces.add(new BingPlaceAutosuggestionItem(place));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call instead of reusing convertView, so no divider or
        // color carries over from an earlier item.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.search_autosuggestion_item, parent, false);

        BingPlaceAutosuggestionItem item = this.getItem(position);
        TextView suggestionItemTextView =
                (TextView)view.findViewById(R.id.search_autosuggestion_item_text);

        switch(item.getType())
        {
            case NO_RESULTS:
                suggestionItemTextView.setText(
                        App.currentActivityContext.getString(mNoResultsTextResId));
                suggestionItemTextView.setTextColor(App.
                        currentActivityContext.getResources().getColor(R.color.colorPrimaryDark));
                break;
            // Falls through to default: the current-location row shows its bottom divider and also
            // gets its display name.
            case CURRENT_LOCATION:
                view.findViewById(R.id.search_autosuggestion_item_line_divider_bottom)
                        .setVisibility(View.VISIBLE);
            default:
                suggestionItemTextView.setText(item.getDisplayName());
                break;
        }

        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    App.currentActivityContext.hideSoftKeyboard();
                }

                // Returning false lets the touch go on to normal click handling after the keyboard
                // is hidden.
                return false;
            }
        });

        // Hides the top divider line on the first row only.
        if (position == 0)
        {
            view.findViewById(R.id.search_autosuggestion_item_line_divider).setVisibility(View.GONE);
        }

        return view;
    }

    private Filter mFilter = new Filter()
    {
        @Override
        public String convertResultToString(Object resultValue)
        {
            // Returns the typed text rather than the item's name, so choosing a suggestion leaves
            // the field's text as the user typed it.
            return mSearchKey;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults filterResults = new FilterResults();
            // The constraint is kept only for convertResultToString and does not narrow the list.
            mSearchKey = constraint.toString();

            List<BingPlaceAutosuggestionItem> matchedList = getMatches();

            filterResults.values = matchedList;
            filterResults.count = matchedList.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results)
        {
            if (results.values != null)
            {
                clear();
                addAll((ArrayList<BingPlaceAutosuggestionItem>) results.values);
                notifyDataSetChanged();
            }
        }
    };

    private List<BingPlaceAutosuggestionItem> getMatches()
    {
        List<BingPlaceAutosuggestionItem> matchedList;
        // Example: null gives [], [] gives [NO_RESULTS], and [a, b] gives that same list object,
        // which publishResults copies into the adapter with addAll.
        if (mBingPlaces == null)
        {
            matchedList = new ArrayList<>();
        }
        else if (mBingPlaces.isEmpty())
        {
            matchedList = new ArrayList<>();
            matchedList.add(BingPlaceAutosuggestionItem.NO_RESULTS);
        }
        else
        {
            matchedList = mBingPlaces;
        }

        return matchedList;
    }
}
