/*
 * Fetches the current user's saved groups, either all of them or only those within a radius of a
 * location. Jackson maps the JSON array reply into SavedGroup objects. A null reply gives null,
 * and a reply Jackson cannot map gives an empty list.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.SavedGroup;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.bing.maps.Location;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GetUserSavedGroups extends NetworkGetRequestAsync<Void, Void, List<SavedGroup>> {
    private final int mSearchRadius;
    private final Location mLocation;

    /**
     * Constructor for getting your own saved groups (optionally radius).
     */
    public GetUserSavedGroups(final int searchRadius, final Location location,
            final AsyncResponse delegate) {
        super(delegate);

        mSearchRadius = searchRadius;
        mLocation = location;
    }

    @Override
    protected String getUrl() {
        final String url;
        // A null location selects the unfiltered endpoint, and the radius is then ignored.
        if (mLocation == null) {
            url = NetworkConstants.GET_SAVED_GROUPS;
        } else {
            // Latitude, longitude and radius fill GET_SAVED_GROUPS_NEAR_ME in that order.
            url = String
                    .format(NetworkConstants.DEFAULT_LOCALE,
                            NetworkConstants.GET_SAVED_GROUPS_NEAR_ME,
                            mLocation.getLatitudeInDegrees(), mLocation.getLongitudeInDegrees(),
                            mSearchRadius);
        }

        return url;
    }

    @Override
    protected List<SavedGroup> parseStream(String jsonResponse) throws JSONException {
        List<SavedGroup> result;
        if (jsonResponse == null) {
            result = null;
        } else {
            JsonFactory jsonFactory = new JsonFactory();
            // The result is set before the try so that a parse failure returns an empty list
            // rather than null.
            result = new ArrayList<>();
            try {
                JsonParser jp = jsonFactory.createParser(jsonResponse);
                ObjectMapper objectMapper = new ObjectMapper();
                // Jackson maps the whole array at once, so a single malformed group fails the
                // whole reply.
                result = parseFromResponseArray(objectMapper.readValue(jp, SavedGroup[].class));
            } catch (final Exception ex) {
                Instrumentation.LogException(ex);
            }
        }
        return result;
    }

    /**
     * Copies the mapped array into a new list in the same order; a null array yields null.
     */
    private List<SavedGroup> parseFromResponseArray(SavedGroup[] groups)
            throws JSONException, ParseException {
        final List<SavedGroup> savedGroups;
        if (groups == null) {
            savedGroups = null;
        } else {
            savedGroups = new ArrayList<>();

            if (groups != null) {
                for (int i = 0; i < groups.length; i++) {
                    savedGroups.add(groups[i]);
                }
            }
        }

        return savedGroups;
    }


}
