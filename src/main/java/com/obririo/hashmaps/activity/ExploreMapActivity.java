/*
 * Shows a map on which the user browses hashtags inside the visible area, with swipeable preview
 * cards, a place search box, a style toggle and a locate-me button. The static starters store
 * launch values in ExtraValueHelper, and onCreate reads them back before init builds the views and
 * picks the first camera position (bounds, then center, then the user's location). Map callbacks
 * drive a loop: onMapReady or onMapChange requests tags for the current bounds and category
 * filters, stores them in mTags, rebuilds the pager adapter and adds pins. Pin taps move the
 * pager, and page changes select pins. Filter changes come back as EventBus events, so the
 * subscription lives from init to onDestroy. Search text is debounced into place requests whose
 * results fill the suggestion dropdown.
 */
package com.obririo.hashmaps.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.control.BingPlaceAutosuggestionAdapter;
import com.obririo.hashmaps.control.CustomAutoCompleteTextView;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.MapEventsListener;
import com.obririo.hashmaps.control.OverlayScrollView;
import com.obririo.hashmaps.control.PreviewCardsPagerAdapter;
import com.obririo.hashmaps.control.WebViewMapControl;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.FilterAddedEvent;
import com.obririo.hashmaps.helper.PermissionManager;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.UserLocationManager;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.BingPlace;
import com.obririo.hashmaps.model.BingPlaceAutosuggestionItem;
import com.obririo.hashmaps.model.CategoryFilter;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetBingPlaces;
import com.obririo.hashmaps.network.GetSearchTagsByBoundingBox;
import com.microsoft.bing.maps.CaptureScreenShotListener;
import com.microsoft.bing.maps.GeoboundingBox;
import com.microsoft.bing.maps.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Receives map callbacks from WebViewMapControl through MapEventsListener and the feedback
 * screenshot through CaptureScreenShotListener.
 */
public class ExploreMapActivity extends BaseActivity implements MapEventsListener, CaptureScreenShotListener {

    /**
     * Debounce window for place lookups: each keystroke drops the pending lookup, so only text
     * left unchanged for 50 ms is searched.
     */
    private static final long ON_TEXT_CHANGED_GET_PLACES_DELAY_MS = 50;
    /**
     * Applied as a negative page margin in pixels, so neighbouring cards overlap and peek in from
     * the sides of the pager.
     */
    private static final int VIEW_PAGER_PAGE_MARGIN_DP = 15;

    /**
     * Id of the tag whose pin and card are selected; it comes from launch extras, changes on every
     * page selection and is sent along with feedback screenshots.
     */
    private String mSelectedId;
    /**
     * Never null after onCreate; its category ids go with every bounding-box request, it is
     * replaced by filter events, and the badge shows whenever it is non-empty.
     */
    protected Set<CategoryFilter> mFilters;
    /**
     * Read once in onCreate; when set, it takes priority over mCenter for the first map load.
     */
    private GeoboundingBox mBounds;
    private Location mCenter;
    /**
     * Last known user position; after each tag load it is drawn as the locate-me pin, so it stays
     * null until a location request succeeds.
     */
    private Location mCurrentLocation;

    private ViewPager mPreviewCardsViewPager;
    private PreviewCardsPagerAdapter mPagerAdapter;
    private OverlayScrollView mPreviewCardContainer;
    private WebViewMapControl mMap;

    /**
     * True between a touch MOVE and the following UP on the map; while it is true, onMapChange
     * ignores changes, so no tag requests go out mid-drag.
     */
    private boolean mIsCameraMoving;
    /**
     * Created on first use in showZoomFarAlert and reused; because it is shown indefinitely, it is
     * dismissed on pause, on a search-box touch and when zoomed back in.
     */
    private CustomToast mZoomFarAlert;
    /**
     * Delays the progress spinner by 500 ms; hideProgressSpinner drops the pending post, so a
     * response that arrives quickly never shows the spinner.
     */
    private Handler mSpinnerHandler = new Handler();
    /**
     * Tags from the latest bounding-box response, replaced as a whole on each load and backing the
     * preview card pager.
     */
    private List<HashTag> mTags = new ArrayList<HashTag>();

    private CustomAutoCompleteTextView mSearchTextView;
    private View mSearchLoadingSpinner;
    private BingPlaceAutosuggestionAdapter mAdapter;
    /**
     * Created on the first text change and reused to post and cancel debounced lookups.
     */
    private Handler mGetBingPlacesHandler;
    /**
     * The most recent place request, kept so the next text change can cancel it.
     */
    private GetBingPlaces mGetBingPlacesAsyncTask;

    /**
     * Explore map with no specific location
     */
    public static void startActivity() {
        // Built with the application context but started from the current activity context;
        // CLEAR_TOP closes any activities above an existing instance of this screen in the task.
        Intent intent = new Intent(App.getContext(), ExploreMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        App.currentActivityContext.startActivity(intent);
    }

    /**
     * Explore map centered on a specific tag
     */
    public static void startActivity(HashTag tag) {
        // Launch values travel through ExtraValueHelper instead of Intent extras; onCreate reads
        // them back under these same keys.
        ExtraValueHelper.putExtra("explore_map_tag_id", tag.id);
        // With no bounds given, initMap loads the map around this point at the default zoom, and
        // onMapReady selects the tag's pin.
        ExtraValueHelper.putExtra("explore_map_center", new Location(tag.entity.Latitude, tag.entity.Longitude));
        startActivity();
    }

    /**
     * Explore map within the given bounds, using the given filters
     */
    public static void startActivity(final GeoboundingBox bounds, final Set<CategoryFilter> filters) {
        // Bounds win over any center in initMap; the filters become mFilters for the first tag
        // request.
        ExtraValueHelper.putExtra("explore_map_bounds", bounds);
        ExtraValueHelper.putExtra("explore_map_filters", filters);
        startActivity();
    }

    //region lifecycle methods

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // A plain startActivity() sets none of these keys, and initMap then falls through to the
        // user's location.
        mSelectedId = (String) ExtraValueHelper.getAndRemoveExtra("explore_map_tag_id");
        mCenter = (Location) ExtraValueHelper.getAndRemoveExtra("explore_map_center");
        mBounds = (GeoboundingBox) ExtraValueHelper.getAndRemoveExtra("explore_map_bounds");
        Object filtersObject = ExtraValueHelper.getAndRemoveExtra("explore_map_filters");
        // Defaults to an empty set, so setFilterBadge and CategoryFilter.getCategoryIds never see
        // null.
        mFilters = filtersObject == null ? new HashSet<CategoryFilter>() : (Set<CategoryFilter>) filtersObject;

        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, not only on creation.
        Instrumentation.LogScreen(Screen.explore_map);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The zoom alert has no timeout, so it must be dismissed by hand when the screen leaves
        // the foreground.
        if (mZoomFarAlert != null) {
            mZoomFarAlert.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Registered in init, from onCreate, so a finished or recreated screen hears no more
        // filter events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void init() {
        super.init();
        // Order matters: initPreviewCards must run before any map callback uses the pager, and
        // initSearchBox must run before initAdapter, which attaches the adapter to the search view
        // that initSearchBox looks up.
        initControls();
        initPreviewCards();
        initMap();
        initHeader();
        initSearchBox();
        initAdapter();

        // Registered only after the map exists, because onFilterAddedEvent calls into mMap.
        EventBus.getDefault().register(this);
    }

    /**
     * Initializes the WebView map control and its related elements
     */
    private void initMap() {
        ViewGroup container = (ViewGroup) findViewById(R.id.activity_map_container);
        // The map view is created in code with the application context and fills the container.
        mMap = new WebViewMapControl(getApplicationContext());
        container.addView(mMap);
        mMap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMap.setMapEventsListener(this);
        // Observes map touches without consuming them: returning false lets the map still handle
        // the gesture.
        mMap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // map interaction finished
                        mIsCameraMoving = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // map interaction started
                        mIsCameraMoving = true;
                        // Dragging the map closes the keyboard, empties the search box and drops
                        // its focus, so the suggestion list does not cover the map.
                        hideSoftKeyboard();
                        resetSearchBox();
                        mSearchTextView.clearFocus();
                        break;
                }
                return false;
            }
        });

        // Initial camera: explicit bounds, then a given center, otherwise the user's location
        // after a permission check, with the home location and then a default map as fallbacks.
        if (mBounds != null) {
            mMap.loadMap(mBounds);
        } else if (mCenter != null) {
            mMap.loadMap(mCenter, WebViewMapControl.DEFAULT_ZOOM_LEVEL);
        } else {
            PermissionManager.checkPermission(PermissionManager.PERMISSION_REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    new Callable<Void>() {
                        @Override
                        public Void call() {
                            UserLocationManager.getInstance().getUserLocation(true, true, new AsyncResponse<Location>() {
                                @Override
                                public void processFinish(Location location) {
                                    // Saved so the next tag load can draw the locate-me pin at
                                    // this position.
                                    mCurrentLocation = location;
                                    mMap.loadMap(location, WebViewMapControl.DEFAULT_ZOOM_LEVEL);
                                }

                                @Override
                                public void processCancel(ErrorType errorType) {
                                    StaticHelpers.showNoUserLocationToast();
                                    // Fallback chain shared with the other callable: the home
                                    // location at the default zoom, or loadMap() with no arguments
                                    // when there is no home location.
                                    Location home = User.getUserHomeLocation();
                                    if (home != null) {
                                        mMap.loadMap(home, WebViewMapControl.DEFAULT_ZOOM_LEVEL);
                                    } else {
                                        mMap.loadMap();
                                    }
                                }
                            });
                            return null;
                        }
                    },
                    new Callable<Void>() {
                        @Override
                        public Void call() {
                            Location home = User.getUserHomeLocation();
                            if (home != null) {
                                mMap.loadMap(home, WebViewMapControl.DEFAULT_ZOOM_LEVEL);
                            } else {
                                mMap.loadMap();
                            }
                            return null;
                        }
                    }
            );
        }
    }

    /**
     * Initialize the map style button and locate me button
     */
    private void initControls() {
        View layersButton = findViewById(R.id.activity_map_layers);
        ViewHelper.addOnTouchRevealAnimation(layersButton);
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.explore_map_switch_style);
                switchMapStyle();
            }
        });

        View locateMeButton = findViewById(R.id.activity_map_locate_me);
        ViewHelper.addOnTouchRevealAnimation(locateMeButton);
        locateMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.explore_map_locate_me);
                // Taps are ignored until the map reports ready.
                if (mMap != null && mMap.isMapReady()) {
                    PermissionManager.checkPermission(PermissionManager.PERMISSION_REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                            new Callable<Void>() {
                                @Override
                                public Void call() {
                                    UserLocationManager.getInstance().getUserLocation(true, true, new AsyncResponse<Location>() {
                                        @Override
                                        public void processFinish(Location location) {
                                            // Checked again because the location arrives
                                            // asynchronously and the map may not be usable by
                                            // then.
                                            if (mMap != null && mMap.isMapReady()) {
                                                mCurrentLocation = location;
                                                // Drops the current pin selection before the camera
                                                // moves to the user.
                                                mMap.unselectPin();
                                                mMap.setCenterAndZoom(location.getLatitudeInDegrees(), location.getLongitudeInDegrees(),
                                                        WebViewMapControl.DEFAULT_ZOOM_LEVEL);
                                            }
                                        }

                                        @Override
                                        public void processCancel(ErrorType errorType) {
                                            StaticHelpers.showNoUserLocationToast();
                                        }
                                    });
                                    return null;
                                }
                            },
                            new Callable<Void>() {
                                @Override
                                public Void call() {
                                    StaticHelpers.showLocationPermissionNotGrantedToast();
                                    return null;
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Initialize the preview card viewpager
     */
    private void initPreviewCards() {
        mPreviewCardContainer = (OverlayScrollView) findViewById(R.id.activity_map_preview_card_container);

        mPreviewCardsViewPager = (ViewPager) findViewById(R.id.preview_card_view_pager);
        mPreviewCardsViewPager.setClipToPadding(false);
        // The margin is negative, and with padding left unclipped the adjacent cards stay partly
        // visible.
        mPreviewCardsViewPager.setPageMargin(-ViewHelper.getPixelsByDp(VIEW_PAGER_PAGE_MARGIN_DP));
        mPreviewCardsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Last selected page, starting at 0; it sets the prev/next direction for logging and
            // detects the edge pages used for wrap-around.
            int mPosition;
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // The pager treats pages 0 and size+1 as edge copies: with 3 tags the pages
                    // run 0 to 4, and settling on page 4 jumps without animation to page 1, while
                    // settling on page 0 jumps to page 3, so swiping loops endlessly.
                    if (mPosition == mTags.size() + 1) {
                        mPreviewCardsViewPager.setCurrentItem(1, false);
                    }
                    if (mPosition == 0) {
                        mPreviewCardsViewPager.setCurrentItem(mTags.size(), false);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Direction is judged against the previous page index, so the wrap jumps are also
                // logged as moves.
                if (position < mPosition) {
                    Instrumentation.LogTapAction(EventPropertyValue.view_story_prev);
                } else if (position > mPosition) {
                    Instrumentation.LogTapAction(EventPropertyValue.view_story_next);
                }
                mPosition = position;
                // Each page change selects the matching pin, keeping the map selection and the
                // visible card in sync.
                mSelectedId = mPagerAdapter.getItem(position).id;
                mMap.selectPin(mSelectedId);
            }
        });
    }

    /**
     * Initialize the back button and map filters button
     */
    private void initHeader() {
        // back button
        View backButton = findViewById(R.id.activity_map_back_button);
        ViewHelper.addOnTouchRevealAnimation(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.back_hardware);
                finish();
            }
        });

        View filterButton = findViewById(R.id.activity_map_filter_button);
        ViewHelper.addOnTouchRevealAnimation(filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.explore_map_filters);
                // The class's simple name is passed as a tag; onFilterAddedEvent only accepts
                // events that carry this same name back.
                FiltersActivity.startActivity(ExploreMapActivity.class.getSimpleName(), mFilters);
            }
        });

        // filter badge
        setFilterBadge();
    }

    /**
     * Sets the filter badge to visible or invisible based on the currently selected filters
     */
    private void setFilterBadge() {
        // The badge appears whenever any category filter is active.
        if (!mFilters.isEmpty()){
            findViewById(R.id.activity_map_filter_badge).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.activity_map_filter_badge).setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the search box and the search loading spinner
     */
    private void initSearchBox() {
        final TextView clearButton = (TextView) findViewById(R.id.SearchByPlaceClear);

        mSearchTextView = (CustomAutoCompleteTextView) findViewById(R.id.SearchByPlaceInput);
        mSearchTextView.setHint(getString(R.string.fragment_search_input_hint_places));
        // move the caret to the end of the input
        mSearchTextView.setSelection(mSearchTextView.getText().length());
        // Combined with the click listener below, the dropdown can be opened without typing.
        mSearchTextView.setThreshold(0);
        mSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Opens the list and then refreshes it from the adapter's current contents.
                mSearchTextView.showDropDown();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mSearchTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // the Far Zoom alert will be dismissed regardless of the touch event
                if (mZoomFarAlert != null) {
                    mZoomFarAlert.dismiss();
                }
                return false;
            }
        });

        mSearchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A Place has been selected from the auto suggestion list, move the map to the coordinates
                BingPlaceAutosuggestionItem autosuggestionItem = (BingPlaceAutosuggestionItem) parent.getItemAtPosition(position);
                // A null place leaves the map and the text unchanged.
                BingPlace place = autosuggestionItem.get();
                if (place != null)
                {
                    mMap.setCenterAndZoom(place.latitude,
                            place.longitude,
                            WebViewMapControl.DEFAULT_ZOOM_LEVEL);
                    // setText fires the text watcher, so a new place lookup for this name is
                    // scheduled after the debounce delay.
                    mSearchTextView.setText(place.name);
                    // Hides the card so it does not cover the area just moved to; the pin
                    // selection is left as it is.
                    hidePreviewCard();
                }
            }
        });

        mSearchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Returning false lets the editor action still run its default handling after the
                // keyboard is hidden.
                App.currentActivityContext.hideSoftKeyboard();
                return false;
            }
        });

        mSearchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Clear button visibility should change depending on the text input
                clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);

                // Cancel any unstarted/ stuck/ running async task and remove all pending Handler callbacks
                if (mGetBingPlacesAsyncTask != null)
                {
                    // Every change cancels the previous request and drops pending posts; for
                    // example, typing "cafe" with keys 30 ms apart queues and removes three
                    // lookups, and only "cafe" is searched 50 ms after the last key.
                    mGetBingPlacesAsyncTask.cancel(false);
                }

                if (mGetBingPlacesHandler != null)
                {
                    mGetBingPlacesHandler.removeCallbacksAndMessages(null);
                }
                else
                {
                    mGetBingPlacesHandler = new Handler();
                }

                // Trimmed, so whitespace-only input takes the empty branch and sends no request.
                final String query = s.toString().trim();
                if (!query.isEmpty())
                {
                    mGetBingPlacesHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The posted lookup can run after the activity starts finishing, so it
                            // is skipped then.
                            if (!isFinishing()) {
                                getBingPlaces(query);
                            }
                        }
                    }, ON_TEXT_CHANGED_GET_PLACES_DELAY_MS);
                }
                else
                {
                    // With no query, the adapter receives null instead of results and the spinner
                    // is hidden, since a pending lookup was just removed.
                    mAdapter.addBingPlaces(null);
                    hideSearchLoadingSpinner();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ViewHelper.addOnTouchRevealAnimation(clearButton);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Instrumentation.LogTapAction(EventPropertyValue.place_search_clear);
                resetSearchBox();
            }
        });
        clearButton.setTypeface(App.currentActivityContext.getTypeFace());

        mSearchLoadingSpinner = findViewById(R.id.activity_map_search_loading_spinner);
        ViewHelper.addOnTouchRevealAnimation(mSearchLoadingSpinner);
        // The spinner replaces the clear button while a lookup is in progress, so tapping it does
        // the same reset.
        mSearchLoadingSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButton.performClick();
            }
        });
    }

    private void initAdapter() {
        // Populate the places auto suggestion adapter for the CustomAutoCompleteTextView
        mAdapter = new BingPlaceAutosuggestionAdapter(R.string.activity_map_search_no_results);
        mSearchTextView.setAdapter(mAdapter);
    }

    /**
     * Shows the spinner, then sends the results to the adapter and runs its filter with an empty
     * constraint so the dropdown refreshes; both the success and the cancel path hide the spinner.
     */
    private void getBingPlaces(String query)
    {
        showSearchLoadingSpinner();
        mGetBingPlacesAsyncTask = new GetBingPlaces(query, GetBingPlaces.Type.ALL, new AsyncResponse<List<BingPlace>>() {
            @Override
            public void processFinish(List<BingPlace> result) {
                hideSearchLoadingSpinner();
                mAdapter.addBingPlaces(result);
                mAdapter.getFilter().filter("");
            }

            @Override
            public void processCancel(ErrorType errorType) {
                hideSearchLoadingSpinner();
            }
        });
        mGetBingPlacesAsyncTask.executeRequest();
    }

    private void showSearchLoadingSpinner()
    {
        mSearchLoadingSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSearchLoadingSpinner()
    {
        mSearchLoadingSpinner.setVisibility(View.INVISIBLE);
    }

    private void resetSearchBox()
    {
        // Setting empty text fires the watcher's empty branch, which cancels pending lookups and
        // hides the search spinner.
        mSearchTextView.setText("");
        mSearchTextView.setHint(getString(R.string.fragment_search_input_hint_places));
    }

    //endregion

    //region override methods

    @Override
    public void setupFeedbackButton() {
        super.setupFeedbackButton();
        View feedbackButton = getFeedbackButton();
        // A tap captures the map image, and the result arrives in onCaptureScreenShot; the button
        // is then hidden on this screen.
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.captureImage(ExploreMapActivity.this);
            }
        });
        feedbackButton.setVisibility(View.GONE);
    }

    //endregion

    //region private methods

    /**
     * Switches the map style between ROAD and AERIAL
     */
    private void switchMapStyle() {
        if (mMap != null && mMap.isMapReady()) {
            // Toggles between the two styles; any style other than ROAD switches to ROAD.
            if (mMap.getMapStyle() == WebViewMapControl.MapStyle.ROAD) {
                mMap.setMapStyle(WebViewMapControl.MapStyle.AERIAL);
            }
            else {
                mMap.setMapStyle(WebViewMapControl.MapStyle.ROAD);
            }
        }
    }

    private void showProgressSpinner() {
        findViewById(R.id.activity_map_spinner).setVisibility(View.VISIBLE);
    }

    private void hideProgressSpinner() {
        // Drops a spinner show still waiting in the 500 ms delay, so it cannot appear after
        // loading has ended.
        mSpinnerHandler.removeCallbacksAndMessages(null);
        findViewById(R.id.activity_map_spinner).setVisibility(View.GONE);
    }

    /**
     * Display a fixed "zoom in" alert
     */
    private void showZoomFarAlert() {
        // Built once; tapping it zooms to SHOW_CLUSTER_MIN_ZOOM, the threshold onMapChange checks,
        // so the next map change loads tags.
        if (mZoomFarAlert == null) {
            mZoomFarAlert = new CustomToast(getString(R.string.activity_map_zoom_far_alert), getString(R.string.icon_arrow_right));
            mZoomFarAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMap.setZoom(WebViewMapControl.SHOW_CLUSTER_MIN_ZOOM);
                    mZoomFarAlert.dismiss();
                }
            });
        }
        // A toast shown while finishing could outlive the screen, so it is skipped.
        if (!isFinishing()) {
            mZoomFarAlert.showIndefinitely();
        }
    }

    private void setAdapter() {
        // A new adapter over the current mTags replaces all pager pages after each tag load.
        mPagerAdapter = new PreviewCardsPagerAdapter(mTags);
        mPreviewCardsViewPager.setAdapter(mPagerAdapter);
    }

    /**
     * Tag index i maps to page (i+1) % size: with 3 tags, index 0 gives page 1 and index 2 gives
     * page 0, which the wrap logic then moves to page 3. A newly tapped tag scrolls there with
     * animation, while the tag that is already selected jumps there without it.
     */
    private void showPreviewCard(HashTag tag) {
        if (mTags != null && !mTags.isEmpty()) {
            if (!tag.id.equals(mSelectedId)) {
                mPreviewCardsViewPager.setCurrentItem((mTags.indexOf(tag)+1)%mTags.size());
            } else {
                mPreviewCardsViewPager.setCurrentItem((mTags.indexOf(tag)+1)%mTags.size(), false);
            }
            // Scroll position 0 means the card container is hidden, so it is scrolled up to reveal
            // the cards.
            if (mPreviewCardContainer.getScrollY() == 0) {
                mPreviewCardContainer.smoothScrollTo(0, mPreviewCardContainer.getBottom());
            }
        }
    }

    private void hidePreviewCard() {
        // Scrolling back to the top hides the card container again.
        mPreviewCardContainer.smoothScrollTo(0, 0);
    }

    //endregion

    //region override methods

    @Override
    public void onMapDrag() {
        // No implementation
    }

    @Override
    public void onMapChange(boolean isUserInvoking) {
        // Only reacts once dragging has stopped. At or above SHOW_CLUSTER_MIN_ZOOM it loads tags
        // for the visible bounds; below it, it clears the map, hides the cards and spinner, and
        // shows the zoom-in alert, sending no request.
        if (!mIsCameraMoving) {
            if (mMap.getZoom() >= WebViewMapControl.SHOW_CLUSTER_MIN_ZOOM) {
                if (mZoomFarAlert != null) {
                    mZoomFarAlert.dismiss();
                }
                // Repeated map changes restart the 500 ms spinner delay instead of stacking
                // several shows.
                mSpinnerHandler.removeCallbacksAndMessages(null);
                mSpinnerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            showProgressSpinner();
                        }
                    }
                }, 500);

                // Each change sends a new request; the spinner is hidden on cancel or on a null
                // result, and otherwise later by onPinsAdded once the pins are on the map.
                new GetSearchTagsByBoundingBox(mMap.getBounds(), CategoryFilter.getCategoryIds(mFilters), new AsyncResponse<List<HashTag>>() {
                    @Override
                    public void processFinish(List<HashTag> result) {
                        if (mMap.isMapReady() && result != null) {
                            if (mCurrentLocation != null) {
                                mMap.addLocateMePin(mCurrentLocation);
                            }
                            mTags = result;
                            // The adapter is rebuilt before the pins are added, so pin taps find
                            // their tags in the pager.
                            setAdapter();
                            mMap.addPins(result);
                        } else {
                            hideProgressSpinner();
                        }
                    }

                    @Override
                    public void processCancel(ErrorType errorType) {
                        hideProgressSpinner();
                    }
                }).executeRequest();
            } else {
                mMap.clear(true);
                hidePreviewCard();
                hideProgressSpinner();
                showZoomFarAlert();
            }
        }
    }

    @Override
    public void onMapTapnHold(Location location) {
        // No implementation
    }

    @Override
    public void onMapTap(Location location) {
        hidePreviewCard();
    }

    @Override
    public void onTagTap(HashTag selectedTag) {
        Instrumentation.LogTapAction(EventPropertyValue.explore_map_pin_select);
        showPreviewCard(selectedTag);
    }

    @Override
    public void onMapReady() {
        // Tell the map which share of its height is covered by the preview cards
        mMap.setPreviewCardToMapHeightRatio(1.0 * mPreviewCardsViewPager.getHeight() / findViewById(R.id.activity_map_container).getHeight());
        // With a preselected tag, its pin is selected and the viewport is padded for the cards;
        // the card opens only if the tag is already in mTags, which starts empty and is filled by
        // onMapChange.
        if (mSelectedId != null) {
            mMap.selectPin(mSelectedId);
            mMap.addPreviewCardViewportPaddingAndRefresh();
            if (mTags != null) {
                for (HashTag tag : mTags){
                    if (tag.id.equals(mSelectedId)){
                        showPreviewCard(tag);
                        break;
                    }
                }
            }
        } else {
            // Without a selection, the first tag load starts here as a change not made by the
            // user.
            onMapChange(false);
        }
    }

    @Override
    public void onPinsAdded() {
        // Pins on the map end a loading cycle, so the spinner and any delayed show are cleared.
        hideProgressSpinner();
    }

    @Override
    public void onCaptureScreenShot(final Bitmap screenshot) {
        // The selected tag id, possibly null, goes to the feedback screen together with the map
        // screenshot.
        FeedbackActivity.startActivity(mSelectedId, screenshot);
    }

    @Subscribe
    public void onFilterAddedEvent(FilterAddedEvent event) {
        // Only events tagged with this class's simple name, as passed to FiltersActivity in
        // initHeader, are applied; the selection is cleared, the badge updated and tags reloaded
        // with the new filters.
        if (event.tag.equals(this.getClass().getSimpleName())){
            mFilters = event.filters;
            mMap.unselectPin();
            hidePreviewCard();
            setFilterBadge();
            onMapChange(false);
        }
    }

    //endregion
}
