/*
 * Base for the user's card lists that load in pages driven by a string time cursor. onCreateView
 * highlights the ME footer button when the current activity is a MainActivity. The page listener
 * calls loadMoreData when the pager lands on the load-more position. initCards clears the cursor,
 * rebuilds the list and adapter, then requests the first page. Subclasses supply loadMoreData and
 * set mType and mHeaderTitle before initHeader runs.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;

public class UserTagsFragment extends SwipeCardsFragment {

    protected String mBeforeDateTime;
    protected Header.Type mType;
    protected String mHeaderTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (App.currentActivityContext instanceof MainActivity) {
            ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.ME);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initPageChangeListener() {
        mPageChangeListener = new SwipeCardsViewPagerOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (isLoadMorePosition(position)) {
                    loadMoreData();
                }
            }
        };
    }

    @Override
    public void loadData() {
        initCards();
    }

    @Override
    protected void initHeader() {
        // The header is built on mRoot, so this needs the view to exist already.
        mHeader = new Header(mRoot);
        mHeader.showHeader(mType, mHeaderTitle);
        super.initHeader();
    }

    public void initCards() {
        // The cursor is cleared before loadMoreData, so the first request after a reset carries no
        // before-time.
        mBeforeDateTime = null;
        initTagsList();
        addAdapter();
        loadMoreData();
    }

    /**
     * The default does nothing, so a subclass that does not override this never loads any cards.
     */
    protected void loadMoreData() {
        //should be overridden in inherited classes
    }

    @Override
    protected String getEndOfCardsButtonText() {
        // Returns null, so end cards from these lists get no button label unless a subclass
        // overrides this.
        return null;
    }
}
