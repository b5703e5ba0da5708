/*
 * Runs the nearby version of the swipe-card screen, turning the header's search radius and the
 * selected filters into nearby-tag requests. Both paging methods follow the same path: check
 * location permission, then try the device location, fall back to the user's home location when
 * the lookup fails or permission is absent, and report a failure when neither exists. If a device
 * fix arrives while the home location is in use, the user is switched off home location and
 * everything reloads instead of a page being appended. The end-of-cards message, button text and
 * button action all test whether the header radius already equals the last entry of the radius
 * array, so the three stay in step.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.FiltersActivity;
import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.helper.PermissionManager;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.UserLocationManager;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.CategoryFilter;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetNearMeTags;
import com.obririo.hashmaps.network.GetNearMeTagsSeen;
import com.microsoft.bing.maps.Location;

import java.util.List;
import java.util.concurrent.Callable;

public class NearMeFragment extends SwipeCardsFragment implements Header.OnSearchRadiusChangedListener
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The footer highlight is only set when the current activity is a MainActivity; in any
        // other host the view is still created by the superclass.
        if (App.currentActivityContext instanceof MainActivity)
        {
            ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.NEAR_ME);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.stories_nearby);
    }

    @Override
    protected void initHeader() {
        // A new Header is built over mRoot on every call, and the listeners below are attached to
        // that instance.
        mHeader = new Header(mRoot);
        mHeader.showHeader(Header.Type.NEAR_ME, getString(R.string.header_near_me));
        // This fragment is registered as the radius listener, so radius changes made in the header
        // are reported back here.
        mHeader.setOnSearchRadiusChangedListener(this);

        // Map button: opens the explore map around the user, using the same location fallback
        // order as the card loading.
        mHeader.setSecondaryRightButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Instrumentation.LogTapAction(EventPropertyValue.nearby_map_view);

                    // The first callable looks up the device location before opening the map. The
                    // second never asks for a location and opens the map from the home location or
                    // the default view.
                    PermissionManager.checkPermission(
                            PermissionManager.PERMISSION_REQUEST_LOCATION,
                            "android.permission.ACCESS_FINE_LOCATION",
                            !User.isUsingHomeLocation(),
                            new Callable<Void>() {
                            @Override
                            public Void call() {
                                // Check their location and then show them the map
                                UserLocationManager.getInstance().getUserLocation(!User.isUsingHomeLocation(), false, new AsyncResponse<Location>() {
                                    @Override
                                    public void processFinish(Location response) {
                                        // We found the location, show the map using their location
                                        ExploreMapActivity.startActivity(StaticHelpers.getBoundingBox(response, mHeader.getSearchRadius()), mFilters);
                                    }

                                    @Override
                                    public void processCancel(AsyncResponse.ErrorType error) {
                                        // We could not find the location
                                        StaticHelpers.showNoUserLocationToast();

                                        // The no-location toast is shown in both branches, before
                                        // either the home-location map or the default map opens.
                                        if(User.isUsingHomeLocation()) {
                                            // Show the map around their home location
                                            ExploreMapActivity.startActivity(StaticHelpers.getBoundingBox(User.getUserHomeLocation(), mHeader.getSearchRadius()), mFilters);
                                        }
                                        else {
                                            // No home location set, show the default map
                                            ExploreMapActivity.startActivity();
                                        }
                                    }
                                });
                                return null;
                            }
                        },
                            new Callable<Void>() {
                            @Override
                            public Void call() {
                                // Show the map using their home location, or the default map without one
                                if(User.isUsingHomeLocation()) {
                                    ExploreMapActivity.startActivity(StaticHelpers.getBoundingBox(User.getUserHomeLocation(), mHeader.getSearchRadius()), mFilters);
                                }
                                else {
                                    ExploreMapActivity.startActivity();
                                }
                                return null;
                            }});
                }
        });

        mHeader.setPrimaryRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.nearby_filters);

                // The same mFilters object given to the card requests is handed to the filters
                // screen, along with this class's simple name.
                FiltersActivity.startActivity(NearMeFragment.class.getSimpleName(), mFilters);
            }
        });
    }

    @Override
    protected void loadMoreUnSeenData(final int offset) {
        // Loads the next page of unseen nearby tags; the location source is chosen by the same
        // permission and fallback rules as the map button.
        PermissionManager.checkPermission(
                PermissionManager.PERMISSION_REQUEST_LOCATION,
                "android.permission.ACCESS_FINE_LOCATION",
                !User.isUsingHomeLocation(),
                new Callable<Void>() {
                    @Override
                    public Void call() {
                        // Get the user's current location
                        UserLocationManager.getInstance().getUserLocation(
                                !User.isUsingHomeLocation(), false, new AsyncResponse<Location>() {
                                    @Override
                                    public void processFinish(Location response) {
                                        // The offset is dropped on this branch. The flag is
                                        // cleared before loadData() so every later check of
                                        // User.isUsingHomeLocation(), including the ones in this
                                        // class, takes the device-location branch during the
                                        // reload.
                                        if(User.isUsingHomeLocation()) {
                                            CustomToast.makeText(R.string.location_found_override_home_location).show();
                                            User.setIsUsingHomeLocation(false);

                                            // Reload all the data with their new current location
                                            loadData();
                                        }
                                        else {
                                            // Show the tags that are near their current location
                                            startLoadMoreTask(
                                                    new GetNearMeTags(
                                                            mHeader.getSearchRadius(),
                                                            response,
                                                            CategoryFilter.getCategoryIds(mFilters),
                                                            getAsyncResponse(offset)));
                                        }
                                    }

                                    @Override
                                    public void processCancel(AsyncResponse.ErrorType error) {
                                        // When the lookup fails, the home location is used if one
                                        // is active; otherwise the lookup's own error type is
                                        // shown.
                                        if(User.isUsingHomeLocation()) {
                                            // Show the tags that are near their home location
                                            startLoadMoreTask(
                                                    new GetNearMeTags(
                                                            mHeader.getSearchRadius(),
                                                            User.getUserHomeLocation(),
                                                            CategoryFilter.getCategoryIds(mFilters),
                                                            getAsyncResponse(offset)));
                                        }
                                        else {
                                            //If we get here then we could not find their location and could not find a fallback home location
                                            showRequestFailure(error);
                                        }
                                    }
                                });
                        return null;
                    }
                },
                new Callable<Void>() {
                    @Override
                    public Void call() {
                        // This path has no location lookup, so without a home location it reports
                        // LOCATION_PERMISSION_NOT_GRANTED instead of a lookup error.
                        if(User.isUsingHomeLocation()) {
                            // Show the tags that are near their home location
                            startLoadMoreTask(
                                    new GetNearMeTags(
                                            mHeader.getSearchRadius(),
                                            User.getUserHomeLocation(),
                                            CategoryFilter.getCategoryIds(mFilters),
                                            getAsyncResponse(offset)));
                        }
                        else {
                            // No permission and no home location to fall back on
                            showRequestFailure(AsyncResponse.ErrorType.LOCATION_PERMISSION_NOT_GRANTED);
                        }
                        return null;
                    }
                });
    }

    @Override
    protected void loadMoreSeenData(final String seenBeforeDate) {
        // Same decision path as loadMoreUnSeenData, but it pages already-seen tags by
        // seenBeforeDate and mSeenIndex, and its response handler takes no offset.
        PermissionManager.checkPermission(
                PermissionManager.PERMISSION_REQUEST_LOCATION,
                "android.permission.ACCESS_FINE_LOCATION",
                !User.isUsingHomeLocation(),
                new Callable<Void>() {
                    @Override
                    public Void call() {
                        // Get the user's current location
                        UserLocationManager.getInstance().getUserLocation(!User.isUsingHomeLocation(), false, new AsyncResponse<Location>() {
                            @Override
                            public void processFinish(Location response) {
                                if(User.isUsingHomeLocation()) {
                                    CustomToast.makeText(R.string.location_found_override_home_location).show();
                                    // As in the unseen path, the flag is cleared before the full
                                    // reload so the reload uses the device location.
                                    User.setIsUsingHomeLocation(false);

                                    // Reload all the data with their new current location
                                    loadData();
                                }
                                else {
                                    // Show the tags that are near their current location
                                    startLoadMoreSeenTask(
                                            new GetNearMeTagsSeen(
                                                    seenBeforeDate,
                                                    mSeenIndex,
                                                    mHeader.getSearchRadius(),
                                                    response,
                                                    CategoryFilter.getCategoryIds(mFilters),
                                                    getAsyncResponseSeen()));
                                }
                            }

                            @Override
                            public void processCancel(AsyncResponse.ErrorType error) {
                                if(User.isUsingHomeLocation()) {
                                    // Show the tags that are near their home location
                                    startLoadMoreSeenTask(
                                            new GetNearMeTagsSeen(
                                                    seenBeforeDate,
                                                    mSeenIndex,
                                                    mHeader.getSearchRadius(),
                                                    User.getUserHomeLocation(),
                                                    CategoryFilter.getCategoryIds(mFilters),
                                                    getAsyncResponseSeen()));
                                }
                                else {
                                    //If we get here then we could not find their location and could not find a fallback home location
                                    showRequestFailure(error);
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
                            // Show the tags that are near their home location
                            startLoadMoreSeenTask(
                                    new GetNearMeTagsSeen(
                                            seenBeforeDate,
                                            mSeenIndex,
                                            mHeader.getSearchRadius(),
                                            User.getUserHomeLocation(),
                                            CategoryFilter.getCategoryIds(mFilters),
                                            getAsyncResponseSeen()));
                        }
                        else {
                            // No permission and no home location to fall back on
                            showRequestFailure(AsyncResponse.ErrorType.LOCATION_PERMISSION_NOT_GRANTED);
                        }
                        return null;
                    }
                });
    }

    @Override
    protected boolean addTags(List<HashTag> tags) {
        // Set the recommendation index for each item based on its position in the list returned from the server
        if(mAllCards.size() <= 1) {
            //Only set the recommendation index up for initial cards
            for (int i = 0; i < tags.size(); i++) {
                tags.get(i).recommendationIndex = i;
            }
        }

        // The numbering is done before the superclass stores the tags, so the stored tags already
        // carry their index.
        return super.addTags(tags);
    }


    @Override
    protected void showLocationNotFound(){
        // The three location-failure screens differ only in their message string; each offers a
        // refresh action and a home-location action and logs the no_location event.
        showEndOfCards(mAllCards.size() - 1,
                App.currentActivityContext.getString(R.string.error_location_not_found),
                App.currentActivityContext.getString(R.string.icon_end_of_cards_location),
                App.currentActivityContext.getString(R.string.refresh),
                getRefreshCallable(),
                getUserHomeLocationString(),
                getUserHomeLocationCallable(),
                EventPropertyValue.no_location
        );
    }

    @Override
    protected void showLocationDisabled(){
        // Same screen as showLocationNotFound, with the location-disabled message.
        showEndOfCards(mAllCards.size() - 1,
                App.currentActivityContext.getString(R.string.error_location_disabled_nearby),
                App.currentActivityContext.getString(R.string.icon_end_of_cards_location),
                App.currentActivityContext.getString(R.string.refresh),
                getRefreshCallable(),
                getUserHomeLocationString(),
                getUserHomeLocationCallable(),
                EventPropertyValue.no_location
        );
    }

    @Override
    protected void showLocationPermissionNotGranted(){
        // Same screen again, with the permission-not-granted message.
        showEndOfCards(mAllCards.size() - 1,
                App.currentActivityContext.getString(R.string.error_location_permission_not_granted_nearby),
                App.currentActivityContext.getString(R.string.icon_end_of_cards_location),
                App.currentActivityContext.getString(R.string.refresh),
                getRefreshCallable(),
                getUserHomeLocationString(),
                getUserHomeLocationCallable(),
                EventPropertyValue.no_location
        );
    }

    @Override
    public void alert() {
        // Reloads the whole list rather than fetching one more page.
        loadData();
    }

    @Override
    protected String getNoResultMessage() {
        return App.currentActivityContext.getString(R.string.error_no_card_nearby_no_result);
    }

    @Override
    protected String getEndOfCardsMessage(){
        // The largest radius is the last entry of the search_radius array. If the header already
        // shows it, the message suggests more topics; otherwise it suggests widening the distance.
        String[] radiusArr = App.currentActivityContext.getResources().getStringArray(R.array.search_radius);
        int lastIndex = radiusArr.length - 1;
        return mHeader.getSearchRadiusString().equals(radiusArr[lastIndex]) ?
                                App.currentActivityContext.getString(R.string.error_no_card_nearby_more_topics)
                              : App.currentActivityContext.getResources().getString(R.string.error_no_card_nearby_increase_distance);
    }

    @Override
    protected void showInterestPage() {
        InterestsActivity.startActivity(RequestCodes.REQUEST_CODE_INTEREST_FROM_NEAR_ME);
    }

    @Override
    protected String getEndOfCardsButtonText(){
        String[] radiusArr = App.currentActivityContext.getResources().getStringArray(R.array.search_radius);
        int lastIndex = radiusArr.length - 1;
        // Below the largest radius, the button text is the browse_within format filled with the
        // last array entry. With a three-entry array, for example, radiusArr[2] is inserted.
        return mHeader.getSearchRadiusString().equals(radiusArr[lastIndex]) ? App.currentActivityContext.getResources().getString(R.string.add_more_topics)
                : String.format(App.currentActivityContext.getString(R.string.browse_within), radiusArr[lastIndex]);
    }

    @Override
    protected Callable<Void> getEndOfCardsButtonFunc(){
        // radiusArr and lastIndex are final because the anonymous callable below captures
        // lastIndex.
        final String[] radiusArr = App.currentActivityContext.getResources().getStringArray(R.array.search_radius);

        final int lastIndex = radiusArr.length - 1;

        // At the largest radius the superclass's button action is reused; below it, the action
        // widens the radius to the maximum.
        return mHeader.getSearchRadiusString().equals(radiusArr[lastIndex]) ?
                 super.getEndOfCardsButtonFunc():
                    new Callable<Void>() {
                        @Override
                        public Void call() {
                            Instrumentation.LogTapAction(EventPropertyValue.status_card_refresh_within);
                            // The radius is set by its array index, lastIndex, not by its string,
                            // so the header moves to the largest entry.
                            mHeader.setSearchRadius(lastIndex);
                            return null;
                        }
                    };
    }
}
