/*
 * Shows hashtag search results as swipeable cards, fetched one page at a time. loadData clears the
 * list and the offset, then calls loadMoreData, which subclasses fill in to request a page. Each
 * answer reaches the callback from getAsyncResponse. A non-empty page is appended and advances
 * mStartIndex by its size, while an empty or null page puts an end card after the last card. The
 * page-change listener asks for the next page when the selected card is a load-more position, so
 * paging follows swiping.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;

import java.util.List;

public class SearchResultFragment extends SwipeCardsFragment {
    /**
     * Offset of the next page to request. It is reset to 0 in loadData and raised by the size of
     * each non-empty page, e.g. 0, then 20 after a 20-tag page, then 35 after a 15-tag page.
     */
    protected int mStartIndex; // used for paging

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (App.currentActivityContext instanceof MainActivity) {
            ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.SEARCH);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initPageChangeListener() {
        // Override the default pagination load function by checking if more cards need to be loaded on page change
        // rather than when get close to the end of list.
        mPageChangeListener = new SwipeCardsViewPagerOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Position 0 never triggers paging, and the size check keeps isLoadMorePosition
                // from seeing a position past the cards already loaded.
                if (position > 0 && mAllCards.size() > position && isLoadMorePosition(position)) {
                    loadMoreData();
                }
            }
        };
    }

    @Override
    public void loadData() {
        initTagsList();
        addAdapter();
        // The offset is cleared before the first request so that a reload starts from the first
        // page again.
        mStartIndex = 0;

        loadMoreData();
    }

    /**
     * Pagination: load more cards
     */
    protected void loadMoreData() {
        // Make call for more tag, then add/replace existing list in its adapter
        // Template needs to override this function
    }

    @Override
    protected AsyncResponse<List<HashTag>> getAsyncResponse(final int position) {
        return new AsyncResponse<List<HashTag>>() {
            @Override
            public void processFinish(final List<HashTag> result) {

                if (result != null && !result.isEmpty()) {
                    mStartIndex += result.size();
                    addTags(result);
                } else {
                    // The end card goes after the current last card; with no cards this index is
                    // -1.
                    int lastCardIndex = mAllCards.size() - 1;

                    // More than one card means results were already shown, so the user gets the
                    // end-of-cards message; with one or no card it is the no-results message, and
                    // the logged event value follows the same test.
                    String message = mAllCards.size() > 1 ? getEndOfCardsMessage() : getNoResultMessage();

                    showEndOfCards(lastCardIndex, message,
                            getEndOfCardsIconCode(), getEndOfCardsButtonText(),
                            getEndOfCardsButtonFunc(),
                            mAllCards.size() > 1 ? EventPropertyValue.seen_all : EventPropertyValue.no_results);
                }
                // Runs in both branches so that either the new tags or the end card appear.
                notifyDataSetChanged();
            }

            @Override
            public void processCancel(AsyncResponse.ErrorType errorType) {
                // A failed request leaves mStartIndex unchanged, so the offset still points at the
                // page that failed.
                showRequestFailure(errorType);
            }
        };
    }

    @Override
    protected String getEndOfCardsIconCode() {
        return App.currentActivityContext.getResources().getString(R.string.icon_end_of_cards_search);
    }
}
