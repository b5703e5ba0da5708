/*
 * Fetches search suggestions for a query and a Searchable type and turns them into Searchable
 * objects. The URL carries the encoded query and the type's ordinal. The reply is a JSON array
 * whose entries each give a SuggestionType and embed a Topic or Place as a JSON string, which
 * Jackson maps to a Category or a Place. Bad entries are skipped, so the result is a list that may
 * be empty but is never null.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.control.Searchable;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Category;
import com.obririo.hashmaps.model.Place;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSearchableSuggestions extends
        NetworkGetRequestAsync<Void, Void, List<Searchable>> {

    private final String mQuery;
    private final Searchable.Type mType;

    /**
     * Gets the suggestions of the given type for an empty query.
     */
    public GetSearchableSuggestions(final Searchable.Type type, final AsyncResponse delegate) {
        super(delegate);

        // An empty query encodes to an empty parameter, which requests the suggestions for no
        // input.
        mQuery = "";
        mType = type;
    }

    public GetSearchableSuggestions(final String query,
                                    final Searchable.Type type,
                                    final AsyncResponse delegate) {
        super(delegate);

        mQuery = query;
        mType = type;
    }

    @Override
    protected String getUrl() {
        // The URL stays empty only if UTF-8 encoding fails, which Java's guaranteed charset
        // support rules out in practice.
        String url = "";

        try {
            url = String.format(
                    NetworkConstants.DEFAULT_LOCALE,
                    NetworkConstants.GET_TOPICS_PLACES_SUGGESTIONS,
                    URLEncoder.encode(mQuery, "UTF-8"),
                    mType.ordinal());
        } catch (UnsupportedEncodingException ex) {
            Instrumentation.LogException(ex);
        }

        return url;
    }

    @Override
    protected List<Searchable> parseStream(String jsonResponse) throws JSONException {
        List<Searchable> items = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonResponse);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The numeric type is matched against enum ordinals, so reordering
                    // Searchable.Type would change which entries are read. Entries of any type
                    // other than TOPIC or PLACE are skipped without logging.
                    final int type = jsonObject.getInt("SuggestionType");
                    if (type == Searchable.Type.TOPIC.ordinal()) {
                        final JsonFactory factory = new JsonFactory();
                        // The Topic field is itself a JSON string, so Jackson parses it a second
                        // time into a Category.
                        final JsonParser jp = factory.createParser(jsonObject.getString("Topic"));
                        final ObjectMapper objectMapper = new ObjectMapper();

                        items.add(objectMapper.readValue(jp, Category.class));
                    } else if (type == Searchable.Type.PLACE.ordinal()) {
                        final JsonFactory factory = new JsonFactory();
                        final JsonParser jp = factory.createParser(jsonObject.getString("Place"));

                        final ObjectMapper objectMapper = new ObjectMapper();
                        items.add(objectMapper.readValue(jp, Place.class));
                    }
                } catch (final Exception ex) {
                    // One bad entry is logged and dropped without stopping the rest.
                    Instrumentation.LogException(ex);
                }
            }
        } catch (final Exception ex) {
            Instrumentation.LogException(ex);
        }

        return items;
    }
}
