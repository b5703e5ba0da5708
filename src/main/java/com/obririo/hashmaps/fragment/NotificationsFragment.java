/*
 * Shows the user's notifications as a list that loads more pages as the user scrolls and starts
 * over on pull-to-refresh. mLoadedCount serves both as the offset of the next request and as the
 * check that discards answers to requests made before a refresh. mFinishedLoading stops further
 * paging once the server returns an empty page. Refreshing and leaving the screen both record the
 * check time and reset the unread count.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.control.EndlessRecyclerViewScrollListener;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.control.NotificationsListAdapter;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.PushNotificationService;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.NotificationRecord;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetNotifications;

import java.util.ArrayList;

// Notifications List
public class NotificationsFragment extends Fragment {
    /**
     * Kept across view recreation, so the inflated list and its loaded records survive and are not
     * fetched again.
     */
    private View mRoot;
    /**
     * Set by an empty page and cleared only by a refresh; while it is true, scrolling starts no
     * requests.
     */
    private boolean mFinishedLoading;
    /**
     * Number of records received since the last refresh. After two pages of 20, for example, it is
     * 40, and the next request starts at offset 40.
     */
    private int mLoadedCount;
    private RecyclerView mNotificationsList;
    private NotificationsListAdapter mAdapter;
    private View mNoNotificationsText;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, setup and the first load happen only the first time; later calls return the
        // cached root.
        if (mRoot == null)
        {
            mRoot = inflater.inflate(R.layout.fragment_notifications, container, false);
            init();
            loadMoreNotifications(0);
        }

        return mRoot;
    }

    private void init() {
        // Set up Header
        Header header = new Header(mRoot);
        header.showHeader(Header.Type.NOTIFICATIONS, getString(R.string.header_notifications));

        mNotificationsList = (RecyclerView) mRoot.findViewById(R.id.fragment_notifications_list);
        mNoNotificationsText = mRoot.findViewById(R.id.fragment_notifications_no_notifications_text);
        mAdapter = new NotificationsListAdapter();

        mNotificationsList.setAdapter(mAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.notifications_list_divider));
        mNotificationsList.addItemDecoration(dividerItemDecoration);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.fragment_notifications_list_container);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Paging state is reset before the new first page is requested, so the stale check
                // in loadMoreNotifications rejects answers to any older request.
                mFinishedLoading = false;
                mLoadedCount = 0;
                mAdapter.clear();
                resetNotifications();
                loadMoreNotifications(0);
                // The refresh spinner is hidden right after the request is started, not in the
                // response callback.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mNotificationsList.setLayoutManager(linearLayoutManager);
        mNotificationsList.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The next page starts after the records received so far; the adapter's count would
                // add its spinner row and leave out records dropped as repeats. It is skipped once
                // an empty page has marked the end.
                if(!mFinishedLoading) {
                    loadMoreNotifications(mLoadedCount);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.notifications);
        PushNotificationService.resetUnreadNotificationCount();
    }

    @Override
    public void onPause() {
        // Leaving the screen counts as having checked the notifications.
        resetNotifications();
        super.onPause();
    }

    private void resetNotifications() {
        // Record now as the last time notifications were checked
        LocalStorage.setLastNotificationCheckDate();
        PushNotificationService.resetUnreadNotificationCount();
    }

    private void loadMoreNotifications(final int currentCount) {
        new GetNotifications(User.getUserID(), currentCount, new AsyncResponse<ArrayList<NotificationRecord>>() {
            @Override
            public void processFinish(ArrayList<NotificationRecord> response) {
                // A page asked for before a refresh cleared the list no longer follows it.
                if(currentCount != mLoadedCount) {
                    return;
                }
                // A null response is passed to processCancel, which does nothing, but the
                // empty-list text below is still updated.
                if(response == null) {
                    processCancel(null);
                }
                else if(response.size() == 0) {
                    // An empty page ends paging; the adapter's spinner row is removed so it does
                    // not stay at the bottom.
                    mFinishedLoading = true;
                    // Remove the bottom loading spinner
                    mAdapter.removeSpinnerItem();
                }
                else {
                    // The count is advanced by the records received, which keeps the next offset
                    // and the stale check in step.
                    mLoadedCount += response.size();
                    mAdapter.addAll(response);
                }

                // The empty text depends on the adapter's item count, so it is hidden whenever the
                // adapter holds any row.
                if(mAdapter.getItemCount() == 0) {
                    mNoNotificationsText.setVisibility(View.VISIBLE);
                }
                else {
                    mNoNotificationsText.setVisibility(View.GONE);
                }
            }

            // Failures are ignored: no message is shown and the paging state is left as it was.
            @Override
            public void processCancel(AsyncResponse.ErrorType error) {
            }
        }).executeRequest();
    }
}
