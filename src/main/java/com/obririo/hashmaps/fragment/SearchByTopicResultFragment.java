/*
 * Shows tag cards for one topic category, either everywhere or within a radius of the user chosen
 * in the header. This fragment registers itself as the header's radius listener, and alert reloads
 * the list. loadMoreData reads the radius once: -1 fetches topic results with no location. Any
 * other value checks location permission, then uses the device location, or the saved home
 * location as a fallback, for a near-me request. The end-of-cards message, button text and button
 * action also depend on whether the radius is -1.
 */
package com.obririo.hashmaps.fragment;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.helper.PermissionManager;
import com.obririo.hashmaps.helper.UserLocationManager;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.Category;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetSearchTagsByTopic;
import com.obririo.hashmaps.network.GetSearchTagsByTopicNearMe;
import com.microsoft.bing.maps.Location;

import java.util.concurrent.Callable;

public class SearchByTopicResultFragment extends SearchResultFragment implements Header.OnSearchRadiusChangedListener
{
    /**
     * Category being browsed; null until setSearchCategory is called, in which case the header
     * title is empty.
     */
    private Category mSearchCategory;

    public void onResume()
    {
        super.onResume();

        Instrumentation.LogScreen( Screen.stories_browse_by_topic );
    }

    public void setSearchCategory( Category category )
    {
        mSearchCategory = category;

        if ( mRoot != null )
        {
            loadData();
            // Only the title text changes here, and the header built in initHeader is reused. The
            // name is upper-cased to match initHeader.
            mHeader.setText( mSearchCategory.Name.toUpperCase() );
        }
    }

    protected void initHeader()
    {
        // The header is created and this listener attached before the base setup runs, so mHeader
        // already exists when super.initHeader is called.
        mHeader = new Header( mRoot );
        mHeader.showHeader( Header.Type.SEARCH_BY_TOPIC_RESULT, mSearchCategory == null ? "" : mSearchCategory.Name.toUpperCase() );
        mHeader.setOnSearchRadiusChangedListener( this );

        super.initHeader();
    }

    protected void loadMoreData()
    {
        // The base load step runs before this fragment chooses its own request.
        super.loadMoreData();

        // The radius is read once and captured as final, so every callback below uses the same
        // value even if the header changes meanwhile.
        final int searchRadius = mHeader.getSearchRadius();

        // search everywhere
        if ( searchRadius == -1 )
        {
            startLoadMoreTask( new GetSearchTagsByTopic( mSearchCategory, mStartIndex, getAsyncResponse( mStartIndex ) ) );
        }
        else
        {
            // Location is only needed for a bounded radius. The first callable gets a location;
            // the second handles the case where permission is not granted.
            PermissionManager.checkPermission(
                    PermissionManager.PERMISSION_REQUEST_LOCATION,
                    "android.permission.ACCESS_FINE_LOCATION",
                    !User.isUsingHomeLocation(),
                    new Callable<Void>()
                    {
                        @Override
                        public Void call()
                        {
                            // Live location is requested only when the user is not on the home
                            // location.
                            UserLocationManager.getInstance().getUserLocation( !User.isUsingHomeLocation(), false, new AsyncResponse<Location>()
                            {
                                @Override
                                public void processFinish( Location location )
                                {
                                    // If a device location arrives while home location is on, home
                                    // location is switched off and the whole list reloads. No page
                                    // request is started from this callback.
                                    if ( User.isUsingHomeLocation() )
                                    {
                                        CustomToast.makeText( R.string.location_found_override_home_location ).show();
                                        User.setIsUsingHomeLocation( false );
                                        loadData();
                                    }
                                    else
                                    {
                                        startLoadMoreTask( new GetSearchTagsByTopicNearMe( mSearchCategory, searchRadius, location, mStartIndex, getAsyncResponse( mStartIndex ) ) );
                                    }
                                }

                                @Override
                                public void processCancel( AsyncResponse.ErrorType errorType )
                                {
                                    // If getting a location fails, the saved home location is used
                                    // when it is on; otherwise the failure is shown.
                                    if ( User.isUsingHomeLocation() )
                                    {
                                        startLoadMoreTask( new GetSearchTagsByTopicNearMe( mSearchCategory, searchRadius, User.getUserHomeLocation(), mStartIndex, getAsyncResponse( mStartIndex ) ) );
                                    }
                                    else
                                    {
                                        showRequestFailure( errorType );
                                    }
                                }
                            } );

                            return null;
                        }
                    },
                    new Callable<Void>()
                    {
                        @Override
                        public Void call()
                        {
                            // Without permission, the home location can still drive the near-me
                            // search. If it is off, the card shows the permission-not-granted
                            // error.
                            if ( User.isUsingHomeLocation() )
                            {
                                startLoadMoreTask( new GetSearchTagsByTopicNearMe( mSearchCategory, searchRadius, User.getUserHomeLocation(), mStartIndex, getAsyncResponse( mStartIndex ) ) );
                            }
                            else
                            {
                                showRequestFailure( AsyncResponse.ErrorType.LOCATION_PERMISSION_NOT_GRANTED );
                            }

                            return null;
                        }
                    }
            );
        }
    }

    protected void showLocationDisabled()
    {
        // The message is filled with the category name and the header's radius text. The card
        // offers refresh and home-location actions and is tagged no_location.
        showEndOfCards(
                mAllCards.size() - 1,
                String.format(
                        App.currentActivityContext.getResources().getString( R.string.error_location_disabled_search ),
                        mSearchCategory.Name,
                        mHeader.getSearchRadiusString() ),
                App.currentActivityContext.getResources().getString( R.string.icon_end_of_cards_location ),
                App.currentActivityContext.getResources().getString( R.string.refresh ),
                getRefreshCallable(),
                getUserHomeLocationString(),
                getUserHomeLocationCallable(),
                EventPropertyValue.no_location );
    }

    protected void showLocationPermissionNotGranted()
    {
        // Same card as showLocationDisabled except for the message, which comes from the
        // permission-not-granted template.
        showEndOfCards(
                mAllCards.size() - 1,
                String.format(
                        App.currentActivityContext.getString( R.string.error_location_permission_not_granted_search ),
                        mSearchCategory.Name,
                        mHeader.getSearchRadiusString() ),
                App.currentActivityContext.getString( R.string.icon_end_of_cards_location ),
                App.currentActivityContext.getString( R.string.refresh ),
                getRefreshCallable(),
                getUserHomeLocationString(),
                getUserHomeLocationCallable(),
                EventPropertyValue.no_location );
    }

    public void alert()
    {
        // Reloads the list whenever the header reports a change, so the new radius takes effect.
        loadData();
    }

    protected String getNoResultMessage()
    {
        return App.currentActivityContext.getResources().getString( R.string.error_no_card_search_nearby_no_result );
    }

    protected String getEndOfCardsMessage()
    {
        // A radius of -1 means everywhere, so there is nothing wider to suggest. Any other radius
        // suggests increasing the distance.
        return mHeader.getSearchRadius() == -1
                ? App.currentActivityContext.getResources().getString( R.string.error_no_card_search_everywhere )
                : App.currentActivityContext.getResources().getString( R.string.error_no_card_nearby_increase_distance );
    }

    protected String getEndOfCardsButtonText()
    {
        // The text names the last entry of the radius array. For example, a 5-entry array uses the
        // entry at index 4.
        if ( mHeader.getSearchRadius() == -1 )
        {
            return null;
        }
        else
        {
            String[] radiusArray = App.currentActivityContext.getResources().getStringArray( R.array.search_radius_with_everywhere );
            return String.format( App.currentActivityContext.getResources().getString( R.string.browse_within ), radiusArray[ radiusArray.length - 1 ] );
        }
    }

    protected Callable<Void> getEndOfCardsButtonFunc()
    {
        // No button when already searching everywhere. Otherwise the button sets the header's
        // radius to the last index of the same array, matching the button text.
        return mHeader.getSearchRadius() == -1 ? null : new Callable<Void>()
        {
            @Override
            public Void call()
            {
                Instrumentation.LogTapAction( EventPropertyValue.status_card_browse_everywhere );
                mHeader.setSearchRadius( App.currentActivityContext.getResources().getStringArray( R.array.search_radius_with_everywhere ).length - 1 );

                return null;
            }
        };
    }
}
