/*
 * Shows the cards saved in one saved group and loads them page by page, using the saved time of
 * the last card as the cursor for the next page. setSavedGroup stores the group and, once the view
 * root exists, reloads the cards and rebuilds the header; loadMoreData then picks a path by group
 * type. Nearby groups first go through a permission check and a location lookup, and fall back to
 * the user's home location, before requesting tags and refreshed group counts for that location
 * and the header's search radius. Other groups page through GetUserSavedTags with no location.
 * Place groups end with a button to explore that place.
 */
package com.obririo.hashmaps.fragment;

import android.Manifest;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.helper.PermissionManager;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.UserLocationManager;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.Place;
import com.obririo.hashmaps.model.SavedGroup;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetUserSavedGroups;
import com.obririo.hashmaps.network.GetUserSavedTags;
import com.obririo.hashmaps.network.NetworkConstants;
import com.microsoft.bing.maps.Location;

import java.util.List;
import java.util.concurrent.Callable;

public class UserSavedFragment extends UserTagsFragment implements Header.OnSearchRadiusChangedListener {

    protected SavedGroup mSavedGroup;

    /**
     * The field is set first because loadData and initHeader both read mSavedGroup; before mRoot
     * exists the group is only stored.
     */
    public void setSavedGroup(SavedGroup savedGroup) {
        mSavedGroup = savedGroup;
        if (mRoot != null) {
            loadData();
            initHeader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.stories_saved);
    }

    @Override
    public void initHeader() {
        // With no group the title is formatted with an empty name and a count of 0. mType and
        // mHeaderTitle must be set before super.initHeader, because the base class passes both to
        // Header.showHeader.
        mHeaderTitle = String.format(App.currentActivityContext.getResources().getString(R.string.saved_cards_title), mSavedGroup == null ? "" : mSavedGroup.Name, mSavedGroup == null ? 0 : mSavedGroup.Count);
        // group type 2 is the "nearby" group
        if (mSavedGroup != null && mSavedGroup.GroupType == SavedGroup.GROUP_TYPE_NEARBY) {
            mType = Header.Type.SAVED_NEARBY;
        } else {
            mType = Header.Type.SAVED;
        }
        super.initHeader();

        // The listener is registered only after super.initHeader, because that call creates
        // mHeader.
        if (mSavedGroup != null && mSavedGroup.GroupType == SavedGroup.GROUP_TYPE_NEARBY) {
            mHeader.setOnSearchRadiusChangedListener(this);
        }
    }

    @Override
    protected void loadMoreData() {
        if (mSavedGroup != null && mSavedGroup.GroupType == SavedGroup.GROUP_TYPE_NEARBY) {
            getNearMeSavedTags();
        } else {
            getUserSavedTags();
        }
    }

    private void getNearMeSavedTags() {
        // The first callable looks up the device location. The second uses the home location when
        // the user is on it, and otherwise reports LOCATION_PERMISSION_NOT_GRANTED.
        PermissionManager.checkPermission(PermissionManager.PERMISSION_REQUEST_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                !User.isUsingHomeLocation(),
                new Callable<Void>() {
                    @Override
                    public Void call() {
                        UserLocationManager.getInstance().getUserLocation(!User.isUsingHomeLocation(), false, new AsyncResponse<Location>() {
                            @Override
                            public void processFinish(Location location) {
                                // A real location was found while the home location was in use, so
                                // home mode is switched off and loadData restarts the list.
                                // initCards then calls loadMoreData, which comes back here with
                                // isUsingHomeLocation false and this time requests tags for the
                                // found location.
                                if (User.isUsingHomeLocation()) {
                                    CustomToast.makeText(R.string.location_found_override_home_location).show();
                                    User.setIsUsingHomeLocation(false);
                                    loadData();
                                } else {
                                    getNearMeSavedTags(location);
                                }
                            }

                            @Override
                            public void processCancel(AsyncResponse.ErrorType errorType) {
                                // When the lookup fails, a user on the home location still gets
                                // results for that home location, and only other users see the
                                // failure.
                                if (User.isUsingHomeLocation()) {
                                    getNearMeSavedTags(User.getUserHomeLocation());
                                } else {
                                    showRequestFailure(errorType);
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
                            getNearMeSavedTags(User.getUserHomeLocation());
                        } else {
                            showRequestFailure(AsyncResponse.ErrorType.LOCATION_PERMISSION_NOT_GRANTED);
                        }
                        return null;
                    }
                });
    }

    private void getNearMeSavedTags(Location location) {
        // Requests one page for this group, using the current cursor, the header's search radius
        // and the given location.
        startLoadMoreTask(new GetUserSavedTags(mSavedGroup, mBeforeDateTime, mHeader.getSearchRadius(), location, new AsyncResponse<List<HashTag>>() {
            @Override
            public void processFinish(List<HashTag> tags) {
                if (tags == null || tags.isEmpty()) {
                    // The end card goes at index mAllCards.size() - 1. The message and event
                    // depend on how many cards were already shown: with 5 cards the user is told
                    // they have seen everything nearby (seen_all), and with 1 card they get the
                    // no-result message (no_results).
                    showEndOfCards(mAllCards.size() - 1,
                            mAllCards.size() > 1 ? App.currentActivityContext.getResources().getString(R.string.error_no_card_saved_nearby) : App.currentActivityContext.getResources().getString(R.string.error_no_card_saved_nearby_no_result),
                            getEndOfCardsIconCode(),
                            getEndOfCardsButtonText(),
                            getEndOfCardsButtonFunc(),
                            mAllCards.size() > 1 ? EventPropertyValue.seen_all : EventPropertyValue.no_results);
                } else {
                    // The last tag's saved time becomes the cursor, so the next loadMoreData asks
                    // for the page after this one.
                    mBeforeDateTime = tags.get(tags.size() - 1).dateTimeSaved;
                    addTags(tags);
                }
                // This runs in both branches, so the adapter sees either the added tags or the end
                // card.
                notifyDataSetChanged();
            }

            @Override
            public void processCancel(ErrorType errorType) {
                showRequestFailure(errorType);
            }
        }));

        // A separate request with the same radius and location fetches the saved groups. When at
        // least two come back, the title is rebuilt using the Count of the second entry. A failure
        // leaves the title unchanged.
        new GetUserSavedGroups(mHeader.getSearchRadius(), location, new AsyncResponse<List<SavedGroup>>() {
            @Override
            public void processFinish(List<SavedGroup> output) {
                if (output != null && output.size() >= 2) {
                    mHeader.setText(String.format(App.currentActivityContext.getResources().getString(R.string.saved_cards_title), mSavedGroup.Name, output.get(1).Count));
                }
            }

            @Override
            public void processCancel(ErrorType errorType) {
            }
        }).executeRequest();

        StaticHelpers.invalidateSavedGroupsFragment();
    }

    private void getUserSavedTags() {
        // The folder-specific text is used when the group has no cards at all, and
        // getEndOfCardsMessage is used after some cards were shown.
        getUserSavedTags(App.currentActivityContext.getResources().getString(R.string.error_no_card_saved_folder), getEndOfCardsMessage());
    }

    /**
     * This follows the same paging scheme as the nearby path, but passes no location.
     */
    private void getUserSavedTags(final String noStoriesMessage, final String endOfCardMessage) {
        startLoadMoreTask(new GetUserSavedTags(mSavedGroup, mBeforeDateTime, mHeader.getSearchRadius(), new AsyncResponse<List<HashTag>>() {
            @Override
            public void processFinish(List<HashTag> tags) {
                if (tags == null || tags.isEmpty()) {
                    // group type 4 is a place group
                    if (mSavedGroup != null && mSavedGroup.GroupType == SavedGroup.GROUP_TYPE_PLACE) {
                        // A Place is built from the group's place fields, so the end card can
                        // offer a search for that place instead of the default button.
                        Place place = new Place();
                        place.Name = mSavedGroup.PlaceName;
                        place.Displayname = mSavedGroup.Name;
                        place.Type = mSavedGroup.PlaceType;
                        showEndOfCards(mAllCards.size() - 1,
                                getEndOfCardsExploreFurtherMessage(place),
                                getEndOfCardsIconCode(),
                                getExplorePlaceText(place),
                                getExplorePlaceFunc(place),
                                mAllCards.size() > 1 ? EventPropertyValue.seen_all : EventPropertyValue.no_results);
                    } else {
                        // Example: with more than one card already present the end text is
                        // endOfCardMessage with seen_all; otherwise it is noStoriesMessage with
                        // no_results.
                        showEndOfCards(mAllCards.size() - 1,
                                mAllCards.size() > 1 ? endOfCardMessage : noStoriesMessage,
                                getEndOfCardsIconCode(),
                                getEndOfCardsButtonText(),
                                getEndOfCardsButtonFunc(),
                                mAllCards.size() > 1 ? EventPropertyValue.seen_all : EventPropertyValue.no_results);
                    }
                } else {
                    mBeforeDateTime = tags.get(tags.size() - 1).dateTimeSaved;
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

    protected String getExplorePlaceText(final Place place) {
        // The button label is the explore-place string formatted with the place's Name.
        return String.format(App.currentActivityContext.getString(R.string.fragment_search_explore_place), place.Name);
    }

    /**
     * The callable logs the tap and then casts getActivity() to MainActivity, so the fragment must
     * be hosted by a MainActivity when the button is tapped.
     */
    protected Callable<Void> getExplorePlaceFunc(final Place place) {
        return new Callable<Void>() {
            @Override
            public Void call() {
                Instrumentation.LogTapAction(EventPropertyValue.status_card_explore_place);
                ((MainActivity) getActivity()).openSearchByPlace(place);
                return null;
            }
        };
    }

    @Override
    protected String getEndOfCardsMessage() {
        return App.currentActivityContext.getResources().getString(R.string.error_no_card_saved);
    }

    private String getEndOfCardsExploreFurtherMessage(Place place) {
        // This text is formatted with NetworkConstants.DEFAULT_LOCALE rather than the default
        // locale used by the other String.format calls here.
        return String.format(NetworkConstants.DEFAULT_LOCALE, App.currentActivityContext.getResources().getString(R.string.error_no_card_saved_explore_further), place.Name);
    }

    @Override
    protected void showLocationDisabled() {
        // This end card offers two actions, a refresh and a home-location option, and logs the
        // no_location event.
        showEndOfCards(mAllCards.size() - 1,
                App.currentActivityContext.getString(R.string.error_location_disabled_nearby),
                App.currentActivityContext.getString(R.string.icon_end_of_cards_location),
                App.currentActivityContext.getString(R.string.refresh),
                getRefreshCallable(),
                getUserHomeLocationString(),
                getUserHomeLocationCallable(),
                EventPropertyValue.no_location);
    }

    @Override
    protected void showLocationPermissionNotGranted() {
        // It has the same layout and actions as showLocationDisabled; only the message differs.
        showEndOfCards(mAllCards.size() - 1,
                App.currentActivityContext.getString(R.string.error_location_permission_not_granted_nearby),
                App.currentActivityContext.getString(R.string.icon_end_of_cards_location),
                App.currentActivityContext.getString(R.string.refresh),
                getRefreshCallable(),
                getUserHomeLocationString(),
                getUserHomeLocationCallable(),
                EventPropertyValue.no_location);
    }

    @Override
    public void alert() {
        // This rebuilds the list from scratch: the cursor is cleared, the list and adapter are
        // rebuilt, and the first page is requested again.
        initCards();
    }
}
