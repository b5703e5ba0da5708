/*
 * Shows a paged list of tag cards for one place, built on the inherited search-result list.
 * setPlace stores the place and, once a view exists, reloads the list and rebuilds the header.
 * initHeader shows the place name and wires the filters button. It then asks for the place's
 * bounding box in the background and shows the map button only if a box comes back. loadMoreData
 * requests the next page from mStartIndex with the current category filters. The response either
 * advances mStartIndex by the page size or, on an empty page, adds an end-of-cards card whose text
 * depends on whether the place is an entity.
 */
package com.obririo.hashmaps.fragment;

import android.view.View;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.FiltersActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.CategoryFilter;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.Place;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetBingPlaceBoundingBox;
import com.obririo.hashmaps.network.GetSearchTagsByPlace;
import com.microsoft.bing.maps.GeoboundingBox;

import java.util.List;
import java.util.concurrent.Callable;

public class SearchByPlaceResultFragment extends SearchResultFragment
{
    /**
     * Place whose results are shown; it stays null until setPlace is called, and initHeader then
     * shows an empty title.
     */
    private Place mPlace;

    public void onResume()
    {
        super.onResume();

        // Logged on every resume, so returning to this screen counts as a new view.
        Instrumentation.LogScreen(Screen.stories_browse_by_place);
    }

    /**
     * With no view yet (mRoot null) the place is only stored, and initHeader picks it up later.
     * With a view, the list reloads and the header is set up again for the new place: its title,
     * and the map button once the new place's bounding box has come.
     */
    public void setPlace( Place place )
    {
        mPlace = place;

        if ( mRoot != null )
        {
            loadData();
            initHeader();
        }
    }

    protected void initHeader()
    {
        // The base header setup runs first, and then a fresh Header is built over mRoot for the
        // current place.
        super.initHeader();

        mHeader = new Header( mRoot );
        mHeader.showHeader( Header.Type.SEARCH_BY_PLACE_RESULT, mPlace == null? "" : mPlace.Displayname );

        mHeader.setPrimaryRightButtonOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Instrumentation.LogTapAction(EventPropertyValue.place_filters);
                // The filters screen is told which fragment opened it by this class's simple name
                // and gets the current mFilters.
                FiltersActivity.startActivity( SearchByPlaceResultFragment.class.getSimpleName(), mFilters );
            }
        } );

        // The map button depends on this answer. On a null box or a cancel nothing is changed, so
        // the secondary button is left as it was.
        GetBingPlaceBoundingBox task = new GetBingPlaceBoundingBox( mPlace, new AsyncResponse<GeoboundingBox>()
        {
            @Override
            public void processFinish( final GeoboundingBox result )
            {
                if ( result != null )
                {
                    mHeader.showSecondaryRightButton();

                    mHeader.setSecondaryRightButtonOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View view )
                        {
                            Instrumentation.LogTapAction( EventPropertyValue.place_map_view );
                            // The map opens on the bounding box captured from this response,
                            // together with the same filters used for the list.
                            ExploreMapActivity.startActivity( result, mFilters );
                        }
                    } );
                }
            }

            @Override
            public void processCancel( AsyncResponse.ErrorType errorType )
            {
                // Do nothing.
            }
        } );

        // The request starts here, and processFinish runs later, after initHeader has returned.
        task.executeRequest();
    }

    protected void loadMoreData()
    {
        // Each page starts at mStartIndex, so pages follow one another only because each
        // successful response advances it.
        startLoadMoreTask( new GetSearchTagsByPlace( mPlace, mStartIndex, CategoryFilter.getCategoryIds( mFilters ), getAsyncResponse( mStartIndex ) ) );
    }

    protected String getNoResultMessage()
    {
        return App.currentActivityContext.getResources().getString( R.string.error_no_card_search_place_no_result );
    }

    protected String getEndOfCardsMessage()
    {
        return App.currentActivityContext.getResources().getString( R.string.error_no_card_search_place );
    }

    protected String getEndOfCardsButtonText()
    {
        // Place results offer no end-of-cards button, so this returns null.
        return null;
    }

    protected AsyncResponse<List<HashTag>> getAsyncResponse( int position )
    {
        return new AsyncResponse<List<HashTag>>()
        {
            @Override
            public void processFinish( List<HashTag> result )
            {
                // A non-empty page moves the index on by its size. For example, mStartIndex 0 with
                // 20 tags gives 20 for the next request.
                if ( result != null && !result.isEmpty() )
                {
                    mStartIndex += result.size();
                    addTags( result );
                }
                else
                {
                    // On an empty or null page, an entity place whose first card carries a tag
                    // gets a card offering to explore the place parsed from that entity's address.
                    // The check needs more than one card in the list.
                    if ( mPlace.Type == Place.ENTITY && mAllCards.size() > 1 && mAllCards.get( 0 ).tag != null  )
                    {
                        Place place = Place.getPlaceFromAddress( mAllCards.get( 0 ).tag.entity.Address );

                        showEndOfCards(
                                mAllCards.size() - 1,
                                App.currentActivityContext.getResources().getString( R.string.error_no_card_search_entity ),
                                getEndOfCardsIconCode(),
                                getExplorePlaceText( place ),
                                getExplorePlaceFunc( place ),
                                EventPropertyValue.seen_all );
                    }
                    else
                    {
                        // With more than one card the list counts as seen in full (seen_all); with
                        // one card or fewer it counts as no_results. For example, size 1 gives
                        // getNoResultMessage and no_results.
                        showEndOfCards(
                                mAllCards.size() - 1,
                                mAllCards.size() > 1 ? getEndOfCardsMessage() : getNoResultMessage(),
                                getEndOfCardsIconCode(),
                                getEndOfCardsButtonText(),
                                getEndOfCardsButtonFunc(),
                                mAllCards.size() > 1 ? EventPropertyValue.seen_all : EventPropertyValue.no_results );
                    }
                }

                // Runs after both branches, so the adapter refreshes whether tags were added or an
                // end card was shown.
                notifyDataSetChanged();
            }

            @Override
            public void processCancel( AsyncResponse.ErrorType errorType )
            {
                // A cancelled or failed page shows the inherited failure display for that error
                // type.
                showRequestFailure( errorType );
            }
        };
    }

    private String getExplorePlaceText(Place place)
    {
        // The localized template is filled with the place's display name.
        return String.format( App.currentActivityContext.getString( R.string.fragment_search_explore_place ), place.Displayname );
    }

    private Callable<Void> getExplorePlaceFunc(final Place place)
    {
        return new Callable<Void>()
        {
            @Override
            public Void call()
            {
                // Logs the tap first, then casts the host activity to MainActivity to reach
                // openSearchByPlace for the chosen place.
                Instrumentation.LogTapAction( EventPropertyValue.status_card_explore_place );
                ( ( MainActivity ) getActivity() ).openSearchByPlace( place );

                return null;
            }
        };
    }
}
