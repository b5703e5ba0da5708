/*
 * Looks up a place's display name with a Bing places search GET and turns the response into a map
 * bounding box. getUrl URL-encodes the name into the search format. parseStream scans the "value"
 * array for the first entry whose _type is "Place" and has a boundingBox. It builds a
 * GeoboundingBox from that entry's first two coordinate objects, and returns null when none
 * qualifies.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Place;
import com.microsoft.bing.maps.GeoboundingBox;
import com.microsoft.bing.maps.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBingPlaceBoundingBox extends NetworkGetRequestAsync<Void, Void, GeoboundingBox> {

    private final Place place;

    public GetBingPlaceBoundingBox(Place place, AsyncResponse delegate) {
        super(delegate);
        this.place = place;
    }

    @Override
    protected String getUrl() {
        String result = "";
        try {
            // The name is URL-encoded as UTF-8, so "New York" becomes "New+York"; on an encoding
            // error an empty string is returned.
            result = String.format(NetworkConstants.DEFAULT_LOCALE,
                                   NetworkConstants.BING_PLACES_SEARCH_URL_FORMAT,
                                   URLEncoder.encode(place.Displayname, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            Instrumentation.LogException(uee);
        }

        return result;
    }

    @Override
    protected GeoboundingBox parseStream(String stream) throws JSONException {
        // Malformed top-level JSON throws JSONException out of this method instead of returning
        // null.
        final JSONObject rootObject = new JSONObject(stream);
        final JSONArray values = rootObject.optJSONArray("value");

        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                try {
                    final JSONObject value = values.getJSONObject(i);
                    // optString gives an empty string when _type is missing, so such entries fail
                    // the "Place" check and are skipped.
                    final String type = value.optString("_type");

                    if (type != null && type.equals("Place")) {
                        final JSONArray coordinates = value.optJSONArray("boundingBox");
                        if (coordinates != null) {
                            // Element 0 is taken as the north-west corner and element 1 as
                            // south-east; with fewer than two elements getJSONObject throws and
                            // the entry is skipped.
                            final JSONObject northWest = coordinates.getJSONObject(0);
                            final JSONObject southEast = coordinates.getJSONObject(1);
                            return new GeoboundingBox(new Location(northWest.getDouble("latitude"), northWest.getDouble("longitude")),
                                                      new Location(southEast.getDouble("latitude"), southEast.getDouble("longitude")));
                        }
                    }
                } catch (Exception ex) {
                    // A bad entry is logged and the scan continues with the next one, so one
                    // broken entry doesn't hide a later valid Place.
                    Instrumentation.LogException(ex);
                }
            }
        }

        // Reached when "value" is absent or no entry yields a box; callers must handle null.
        return null;
    }
}
