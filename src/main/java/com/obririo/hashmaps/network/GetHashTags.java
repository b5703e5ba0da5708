/*
 * GETs a list of tags and maps the JSON array with Jackson into HashTagResponse objects, then
 * wraps each in a HashTag. getUrl returns an empty string here, so subclasses such as
 * GetDiscoverTagsSeen supply the real URL. parseStream returns null for a null stream or a JSON
 * null array, and an empty list when parsing fails.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.HashTagResponse;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Performs get tags api call and parse each tag as HashTag object. Returns a list of HashTag or null.
 */
public class GetHashTags extends NetworkGetRequestAsync<Void, Void, List<HashTag>> {

    /**
     * Static and protected, so the value is shared by every instance and visible to subclasses.
     */
    protected static int RESULT_COUNT = 10;
    private JsonFactory jsonFactory = new JsonFactory();
    /**
     * Holds the parser from the latest parseStream call; it is replaced on each parse.
     */
    private JsonParser jp = null;
    private ObjectMapper objectMapper = new ObjectMapper();

    public GetHashTags(AsyncResponse delegate) {
        super(delegate);
    }

    @Override
    protected String getUrl() {
        return "";
    }

    @Override
    protected List<HashTag> parseStream(String stream) throws JSONException, ParseException {
        List<HashTag> tagList = new ArrayList<HashTag>();
        // Resets the inherited result counter before every parse, so a reused task doesn't carry
        // over an earlier count.
        mResultsCount = 0;
        if (stream == null) {
            return null;
        }
        else {
            try {
                jp = jsonFactory.createParser(stream);
                // A JSON literal null maps to a null array here, which the helper turns into a
                // null result.
                HashTagResponse[] responses = objectMapper.readValue(jp, HashTagResponse[].class);
                return parseTagListFromResponseArray(responses);
            } catch (Exception e) {
                // Any Jackson or conversion error is logged and the empty tagList below is
                // returned instead of null.
                Instrumentation.LogException(e);
            }
        }
        return tagList;
    }

    /**
     * Keeps response order: element i of the array becomes element i of the list, e.g. 3 responses
     * give 3 tags.
     */
    private List<HashTag> parseTagListFromResponseArray(HashTagResponse[] jsonTags) throws JSONException, ParseException {
        List<HashTag> tagList;
        if (jsonTags == null) {
            return null;
        }
        else {
            tagList = new ArrayList<HashTag>();
            if (jsonTags != null) {
                for (int i = 0; i < jsonTags.length; i++) {
                    tagList.add(new HashTag(jsonTags[i]));
                }
            }
        }
        return tagList;
    }
}
