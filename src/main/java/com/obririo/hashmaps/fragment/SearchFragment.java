/*
 * Builds the browse screen: a static map preview and two horizontal lists of suggested topics and
 * places, with buttons that open a text-suggestions screen. onCreateView inflates the layout and
 * wires lists and controls only the first time, because mRoot is kept. It redoes the map and
 * header on every call. Suggestions arrive in the background and are kept in mTopics and mPlaces
 * so the topic and place buttons can pass them on; until then those fields are null. The map
 * centres on the device location when permission and a fix are available, otherwise on the saved
 * home location, otherwise on a default.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.ExploreMapActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.control.Searchable;
import com.obririo.hashmaps.control.SearchableListAdapter;
import com.obririo.hashmaps.control.WebViewMapControl;
import com.obririo.hashmaps.helper.PermissionManager;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.UserLocationManager;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetSearchableSuggestions;
import com.microsoft.bing.maps.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SearchFragment extends Fragment
{
    /**
     * Kept across onCreateView calls, so the inflated hierarchy, its lists and its listeners are
     * reused instead of rebuilt.
     */
    private View mRoot;
    /**
     * Filled only by a non-empty suggestions response, and null before that.
     */
    private List<Searchable> mPlaces;
    private List<Searchable> mTopics;

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The first call inflates and initializes; later calls reuse the same view tree.
        if ( mRoot == null )
        {
            mRoot = inflater.inflate( R.layout.fragment_search, container, false );
            init();
        }

        // Map and header are refreshed on every view creation, so a changed location or
        // home-location setting shows up again.
        initMap();
        initHeader();

        // The footer's search button is highlighted only when the current activity is
        // MainActivity.
        if ( App.currentActivityContext instanceof MainActivity )
        {
            ( ( MainActivity ) App.currentActivityContext ).getFooter().setFooterButtonColor( Footer.FooterButton.SEARCH );
        }

        return mRoot;
    }

    public void onResume()
    {
        super.onResume();

        Instrumentation.LogScreen( Screen.browse );
    }

    private void init()
    {
        initLists();
        initControls();
    }

    private void initHeader()
    {
        Header header = new Header( mRoot );
        header.showHeader( Header.Type.SEARCH, getString( R.string.header_search ) );
    }

    private void initLists()
    {
        // Both list containers are as tall as a third of the width from ViewHelper. For example, a
        // width of 1080 px gives a height of 360 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.getWidthInPixels() / 3 );
        mRoot.findViewById( R.id.fragment_search_topics_container ).setLayoutParams( params );
        mRoot.findViewById( R.id.fragment_search_places_container ).setLayoutParams( params );

        final RecyclerView topicsList = (RecyclerView) mRoot.findViewById( R.id.fragment_search_topics );

        topicsList.setLayoutManager( new LinearLayoutManager( getContext(), LinearLayoutManager.HORIZONTAL, false ) );
        final SearchableListAdapter topicsListAdapter = new SearchableListAdapter( this, Searchable.Type.TOPIC );
        topicsList.setAdapter( topicsListAdapter );

        final RecyclerView placesList = (RecyclerView) mRoot.findViewById( R.id.fragment_search_places );

        placesList.setLayoutManager( new LinearLayoutManager( getContext(), LinearLayoutManager.HORIZONTAL, false ) );
        final SearchableListAdapter placesListAdapter = new SearchableListAdapter( this, Searchable.Type.PLACE );
        placesList.setAdapter( placesListAdapter );

        GetSearchableSuggestions topicsTask = new GetSearchableSuggestions( Searchable.Type.TOPIC, new AsyncResponse<List<Searchable>>()
        {
            @Override
            public void processFinish( List<Searchable> result )
            {
                // Only a non-empty result is kept. An empty or failed response leaves the spinner
                // visible and mTopics null. One null entry is appended after the results, so 8
                // topics give the adapter 9 items.
                if ( result != null && !result.isEmpty() )
                {
                    mTopics = result;
                    topicsListAdapter.addAll( result );
                    topicsListAdapter.add( null );
                    mRoot.findViewById( R.id.fragment_search_topics_spinner ).setVisibility( View.GONE );
                }
            }

            @Override
            public void processCancel( AsyncResponse.ErrorType errorType )
            {
                // Do nothing.
            }
        } );

        topicsTask.executeRequest();

        // Places follow the same path as topics, with their own adapter, field and spinner.
        GetSearchableSuggestions placesTask = new GetSearchableSuggestions( Searchable.Type.PLACE, new AsyncResponse<List<Searchable>>()
        {
            @Override
            public void processFinish( List<Searchable> result )
            {
                if ( result != null && !result.isEmpty() )
                {
                    mPlaces = result;
                    placesListAdapter.addAll( result );
                    placesListAdapter.add( null );
                    mRoot.findViewById( R.id.fragment_search_places_spinner ).setVisibility( View.GONE );
                }
            }

            @Override
            public void processCancel( AsyncResponse.ErrorType errorType )
            {
                // Do nothing.
            }
        } );

        placesTask.executeRequest();
    }

    private void initControls()
    {
        mRoot.findViewById( R.id.SearchByPlaceBar ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Instrumentation.LogTapAction( EventPropertyValue.place_browse_tap );
                // The search bar opens suggestions for all types with an empty starting list
                // rather than the loaded topics or places.
                openSearchTextSuggestions( Searchable.Type.ALL, new ArrayList<Searchable>() );
            }
        } );

        mRoot.findViewById( R.id.fragment_search_topics_button ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openSearchTextSuggestionsTopics();
            }
        } );

        mRoot.findViewById( R.id.fragment_search_places_button ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openSearchTextSuggestionsPlaces();
            }
        } );
    }

    public void initMap()
    {
        // Same location fallback as the topic search: device location when permitted and found,
        // otherwise home location, otherwise WebViewMapControl.DEFAULT_LOCATION.
        PermissionManager.checkPermission(
                PermissionManager.PERMISSION_REQUEST_LOCATION,
                "android.permission.ACCESS_FINE_LOCATION",
                !User.isUsingHomeLocation(),
                new Callable<Void>()
                {
                    @Override
                    public Void call()
                    {
                        // Any location delivered, device or otherwise, goes straight to the map.
                        UserLocationManager.getInstance().getUserLocation( !User.isUsingHomeLocation(), false, new AsyncResponse<Location>()
                        {
                            @Override
                            public void processFinish( Location location )
                            {
                                initMap( location );
                            }

                            @Override
                            public void processCancel( AsyncResponse.ErrorType errorType )
                            {
                                if ( User.isUsingHomeLocation() )
                                {
                                    initMap( User.getUserHomeLocation() );
                                }
                                else
                                {
                                    initMap( WebViewMapControl.DEFAULT_LOCATION );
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
                        // Without permission, the home location is used if it is on, otherwise the
                        // default location.
                        if ( User.isUsingHomeLocation() )
                        {
                            initMap( User.getUserHomeLocation() );
                        }
                        else
                        {
                            initMap( WebViewMapControl.DEFAULT_LOCATION );
                        }

                        return null;
                    }
                }
        );
    }

    private void initMap( Location location )
    {
        final ImageView mapView = (ImageView) mRoot.findViewById( R.id.fragment_search_explore_map );
        // The static map URL is built for the chosen location and loaded through PhotoCache into
        // the preview.
        String url = StaticHelpers.getFullSizedStaticMapUrl( location );

        PhotoCache.displayImage( url, mapView, new PhotoCache.Callback()
        {
            @Override
            public void onSuccess()
            {
                // Only a successful image load hides the spinner, shows the pin and makes the map
                // open ExploreMapActivity. On error none of this happens, so the spinner stays and
                // the map is not clickable.
                mRoot.findViewById( R.id.fragment_search_map_spinner ).setVisibility( View.GONE );
                mRoot.findViewById( R.id.fragment_search_explore_map_pin ).setVisibility( View.VISIBLE );

                mapView.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        Instrumentation.LogTapAction( EventPropertyValue.explore_map_view );
                        ExploreMapActivity.startActivity();
                    }
                } );
            }

            @Override
            public void onError()
            {
            }
        } );
    }

    public void openSearchTextSuggestionsTopics()
    {
        Instrumentation.LogTapAction( EventPropertyValue.topics_browse );

        // mTopics is passed as it stands, so it is null if topic suggestions have not arrived yet.
        openSearchTextSuggestions( Searchable.Type.TOPIC, mTopics );
    }

    public void openSearchTextSuggestionsPlaces()
    {
        Instrumentation.LogTapAction( EventPropertyValue.places_browse );

        // Likewise mPlaces is null until place suggestions have loaded.
        openSearchTextSuggestions( Searchable.Type.PLACE, mPlaces );
    }

    private void openSearchTextSuggestions( Searchable.Type type, List<Searchable> list )
    {
        // The suggestions screen is added only when the current activity is MainActivity;
        // otherwise the call does nothing.
        if ( App.currentActivityContext instanceof MainActivity )
        {
            // A new suggestions fragment is built for each call and given the type and list before
            // being added under its class's simple name.
            SearchTextSuggestionsFragment fragment = new SearchTextSuggestionsFragment();
            fragment.setType( type );
            fragment.setSearchables( list );

            ( ( MainActivity ) App.currentActivityContext ).addFragment( fragment, SearchTextSuggestionsFragment.class.getSimpleName() );
        }
    }
}
