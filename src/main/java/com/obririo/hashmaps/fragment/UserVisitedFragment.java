/*
 * Lists the tags the user has visited, loaded in pages ordered by visit time. onCreateView sets
 * the header type and title, then defers to the base class. Each loadMoreData call sends
 * GetUserVisitedTags with the current cursor. A non-empty page moves the cursor to the last tag's
 * visit time and appends the tags. A null or empty page shows an end card logged as seen_all, and
 * a failed request shows the request failure.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetUserVisitedTags;

import java.util.List;

public class UserVisitedFragment extends UserTagsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are set before calling super, so the base header setup finds both fields already
        // filled.
        mType = Header.Type.VISITED;
        mHeaderTitle = App.currentActivityContext.getResources().getString(R.string.activity_swipe_cards_visited);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.stories_visited);
    }

    @Override
    protected void loadMoreData() {
        startLoadMoreTask(new GetUserVisitedTags(mBeforeDateTime, new AsyncResponse<List<HashTag>>() {
            @Override
            public void processFinish(List<HashTag> tags) {
                if (tags == null || tags.isEmpty()) {
                    // Unlike the saved list, this always logs seen_all, even when no card was ever
                    // shown.
                    showEndOfCards(
                            mAllCards.size() - 1,
                            getEndOfCardsMessage(),
                            getEndOfCardsIconCode(),
                            getEndOfCardsButtonText(),
                            getEndOfCardsButtonFunc(),
                            EventPropertyValue.seen_all);
                } else {
                    // The cursor comes from dateTimeVisited rather than dateTimeSaved, so pages
                    // follow visit order.
                    mBeforeDateTime = tags.get(tags.size() - 1).dateTimeVisited;
                    addTags(tags);
                }
                notifyDataSetChanged();
            }

            @Override
            public void processCancel(ErrorType errorType) {
                showRequestFailure(errorType);
            }
        }));
    }

    @Override
    protected String getEndOfCardsMessage() {
        return App.currentActivityContext.getResources().getString(R.string.error_no_card_visited);
    }
}
