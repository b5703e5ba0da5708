package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.BingPlace;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * This async task gets places from Bing Map AutoSuggest API.
 */
public class GetBingPlaces extends NetworkGetRequestAsync<Void, Void, List<BingPlace>> {
    public enum Type {
        ALL,
        CITIES
    }

    private final String mQuery;
    private final Type mType;

    /**
     * Constructs a new GetBingPlaces object.
     *
     * @param query    The query string.
     * @param type     The kind of places to keep.
     * @param delegate The delegate.
     */
    public GetBingPlaces(String query, Type type, AsyncResponse delegate) {
        super(delegate);
        mQuery = query;
        mType = type;
    }

    /**
     * The query is form-encoded as UTF-8, so "New York" becomes "New+York". If encoding fails, the
     * error is logged and an empty URL is returned.
     */
    @Override
    protected String getUrl() {
        String result = "";
        try {
            result = String.format(NetworkConstants.DEFAULT_LOCALE,
                                   NetworkConstants.BING_PLACES_AUTOSUGGEST_API_URL_FORMAT,
                                   URLEncoder.encode(mQuery, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            Instrumentation.LogException(uee);
        }

        return result;
    }

    /**
     * mType is passed to BingPlace.parse, which decides which places to keep.
     */
    @Override
    protected List<BingPlace> parseStream(String stream) {
        return BingPlace.parse(stream, mType);
    }
}
