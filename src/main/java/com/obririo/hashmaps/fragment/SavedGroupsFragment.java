/*
 * Shows the user's saved groups near a location in two grids: the first DEFAULT_GROUP_NUM groups
 * go in the top grid and the rest in the lower one, whose divider and title appear only when it
 * has items. The first onCreateView inflates the tree, shows a spinner and runs init, which builds
 * the header, sets up both grids, starts the first load and registers on EventBus. A load checks
 * the location permission, resolves a current location, a home location or none, and queries
 * GetUserSavedGroups with the header's search radius. An InvalidateFragmentEvent naming this class
 * reloads at once when added, or sets mIsInvalid so onResume reloads.
 */
package com.obririo.hashmaps.fragment;

import android.Manifest;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.control.SavedGroupsGridAdapter;
import com.obririo.hashmaps.helper.InvalidateFragmentEvent;
import com.obririo.hashmaps.helper.PermissionManager;
import com.obririo.hashmaps.helper.UserLocationManager;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.SavedGroup;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetUserSavedGroups;
import com.microsoft.bing.maps.Location;

import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SavedGroupsFragment extends Fragment {
    /**
     * Serves both as the column count of each grid and as the number of groups placed in the top
     * grid.
     */
    public static final int DEFAULT_GROUP_NUM = 2;
    /**
     * Applied on all four sides of every cell, so neighbouring cells end up 8 dp apart and edge
     * cells sit 4 dp in from the grid edge.
     */
    public static final int GROUP_SPACING_DP = 4;

    private View mRoot;
    private RecyclerView mGridView;
    private RecyclerView mGridViewTop;
    private Header mHeader;
    /**
     * Set when an invalidate event arrives while the fragment is not added; onResume then reloads
     * and clears it.
     */
    private boolean mIsInvalid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.fragment_saved, container, false);
            mGridViewTop = (RecyclerView) mRoot.findViewById(R.id.fragment_saved_grid_top);
            mGridView = (RecyclerView) mRoot.findViewById(R.id.fragment_saved_grid);
            // The spinner is shown only on this first inflation; later reloads from resume or
            // events run without it.
            showProgressSpinner();
            init();
        }
        if(App.currentActivityContext instanceof MainActivity) {
            ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.ME);
        }
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.stories_saved_group);

        if(mIsInvalid) {
            initSavedGroups();
            mIsInvalid = false;
        }
    }

    /**
     * Matches the registration in init; a destroyed instance is never shown again.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void init() {
        initHeader();
        initRecyclerViews();
        initSavedGroups();
        // Registration comes after the first load has been requested, and since init runs once per
        // instance it happens only once.
        EventBus.getDefault().register(this);
    }

    private void initHeader() {
        mHeader = new Header(mRoot);
        mHeader.showHeader(Header.Type.SAVED, getString(R.string.activity_swipe_cards_saved));
    }

    private void initRecyclerViews() {
        // Vertical scrolling is switched off on the layout managers of both grids.
        mGridViewTop.setLayoutManager(new GridLayoutManager(getContext(), DEFAULT_GROUP_NUM) {
            public boolean canScrollVertically() {
                return false;
            }
        });

        mGridView.setLayoutManager(new GridLayoutManager(getContext(), DEFAULT_GROUP_NUM) {
            public boolean canScrollVertically() {
                return false;
            }
        });

        // One stateless decoration is shared by both grids; the dp spacing is converted to pixels
        // on every call.
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = ViewHelper.getPixelsByDp(GROUP_SPACING_DP);
                outRect.right = ViewHelper.getPixelsByDp(GROUP_SPACING_DP);
                outRect.top = ViewHelper.getPixelsByDp(GROUP_SPACING_DP);
                outRect.bottom = ViewHelper.getPixelsByDp(GROUP_SPACING_DP);
            }
        };

        mGridViewTop.addItemDecoration(itemDecoration);
        mGridView.addItemDecoration(itemDecoration);
    }

    private void initSavedGroups() {
        // use current user location to show savedGroup
        PermissionManager.checkPermission(
            PermissionManager.PERMISSION_REQUEST_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            !User.isUsingHomeLocation(),
            new Callable<Void>() {
                @Override
                public Void call() {
                    // With permission granted, the location is looked up; if that fails, the load
                    // falls back to the home location when the user uses one, and otherwise loads
                    // with no location, as the denied path below does.
                    UserLocationManager.getInstance().getUserLocation(!User.isUsingHomeLocation(), false, new AsyncResponse<Location>() {
                        @Override
                        public void processFinish(Location location) {
                            getSavedGroups(location);
                        }

                        @Override
                        public void processCancel(ErrorType errorType) {
                            if (User.isUsingHomeLocation()) {
                                getSavedGroups(User.getUserHomeLocation());
                            } else {
                                getSavedGroups(null);
                            }
                        }
                    });

                    return null;
                }
            },
            new Callable<Void>() {
                @Override
                public Void call() {
                    if (User.isUsingHomeLocation()) {
                        // user denied permission but set the home location
                        getSavedGroups(User.getUserHomeLocation());
                    } else {
                        // user denied permission and no home location set.
                        getSavedGroups(null);
                    }

                    return null;
                }
            }
        );
    }

    private void getSavedGroups(Location location) {
        // The search radius is read from the header at the moment the request is made.
        new GetUserSavedGroups(mHeader.getSearchRadius(), location, new AsyncResponse<List<SavedGroup>>() {
            @Override
            public void processFinish(List<SavedGroup> result) {
                if (result != null) {
                    // Example with 5 groups: the top grid gets indices 0 and 1, and the lower grid
                    // gets indices 2 to 4. With fewer groups the top grid gets those there are.
                    mGridViewTop.setAdapter(new SavedGroupsGridAdapter(result.subList(0, Math.min(DEFAULT_GROUP_NUM, result.size())), true));
                    // Example with exactly 2 groups: both go to the top grid, the lower grid's
                    // adapter is cleared, and its divider and title bar are hidden.
                    if(result.size() > DEFAULT_GROUP_NUM) {
                        mGridView.setAdapter(new SavedGroupsGridAdapter(result.subList(DEFAULT_GROUP_NUM, result.size()), false));
                        mRoot.findViewById(R.id.save_grid_divider).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.save_grid_title_bar).setVisibility(View.VISIBLE);
                    }
                    else {
                        mGridView.setAdapter(null);
                        mRoot.findViewById(R.id.save_grid_divider).setVisibility(View.GONE);
                        mRoot.findViewById(R.id.save_grid_title_bar).setVisibility(View.GONE);
                    }

                    hideProgressSpinner();
                }
            }

            @Override
            public void processCancel(ErrorType errorType) {
                // On cancel, both grids keep their previous adapters; only the spinner is hidden.
                hideProgressSpinner();
            }
        }).executeRequest();
    }

    private void showProgressSpinner() {
        mRoot.findViewById(R.id.savedProgressSpinner).setVisibility(View.VISIBLE);
    }

    private void hideProgressSpinner() {
        mRoot.findViewById(R.id.savedProgressSpinner).setVisibility(View.GONE);
    }

    @Subscribe
    public void onInvalidateFragmentEvent(InvalidateFragmentEvent event) {
        // Only events whose tag equals this class's simple name, "SavedGroupsFragment", are
        // handled; while the fragment is not added, the reload waits for the next onResume.
        if (event.tag.equals(this.getClass().getSimpleName())) {
            if (isAdded()) {
                initSavedGroups();
            }
            else {
                mIsInvalid = true;
            }
        }
    }
}
