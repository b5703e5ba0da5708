package com.obririo.hashmaps.control;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within VISIBLE_THRESHOLD items of its end.
 * A page counts as loaded once the item count grows. When the count drops (the list was cleared
 * for a reload), it starts again at page 0 and waits for that reload.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager mLayoutManager;
    private int mCurrentPage;
    private int mPreviousTotalItemCount;
    private boolean mIsLoading = true;

    /**
     * The items the list holds now count as the first page, which is still loading.
     */
    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        mPreviousTotalItemCount = layoutManager.getItemCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();

        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = 0;
            mPreviousTotalItemCount = totalItemCount;
            mIsLoading = true;
        } else if (mIsLoading && totalItemCount > mPreviousTotalItemCount) {
            mIsLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }

        if (!mIsLoading && mLayoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            mCurrentPage++;
            mIsLoading = true;
            onLoadMore(mCurrentPage, totalItemCount, view);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
