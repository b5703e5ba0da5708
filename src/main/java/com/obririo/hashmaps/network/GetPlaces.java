/*
 * Calls the fixed GET_PLACES endpoint, which takes no parameters, and passes the whole JSON reply
 * to Place.parsePlaces to build the place list.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.Place;

import java.util.List;

import org.json.JSONException;

public class GetPlaces extends NetworkGetRequestAsync<Void, Void, List<Place>> {

    /**
     * @param delegate - delegate where the entity list will be returned
     */
    public GetPlaces(final AsyncResponse delegate) {
        super(delegate);
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.GET_PLACES;
    }

    @Override
    protected List<Place> parseStream(String jsonResponse) throws JSONException {
        return Place.parsePlaces(jsonResponse);
    }

}
