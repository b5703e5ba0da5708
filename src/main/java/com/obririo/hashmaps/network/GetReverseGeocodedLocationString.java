/*
 * Reverse-geocodes a location. The URL carries its latitude and longitude, and parseStream reduces
 * the reply to a short "place, district" label, or to null when the expected fields are missing.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.microsoft.bing.maps.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReverseGeocodedLocationString extends
        NetworkGetRequestAsync<Void, Void, String> {
    private final Location mLocation;

    public GetReverseGeocodedLocationString(
            final Location location,
            final AsyncResponse<String> delegate) {

        super(delegate);
        mLocation = location;
    }

    @Override
    protected String getUrl() {
        return String.format(
                NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.REVERSE_GEOCODE_URL_FORMAT,
                mLocation.getLatitudeInDegrees(),
                mLocation.getLongitudeInDegrees());
    }

    @Override
    protected String parseStream(String stream) throws JSONException {
        try {
            String reverseGeocodedLocation = "";
            // Only the first resource of the first resource set is read. An empty array or a
            // missing key throws and ends in the catch, which returns null.
            JSONObject jsonObject = (new JSONObject(stream)).getJSONArray("resourceSets").getJSONObject(0).getJSONArray("resources")
                    .getJSONObject(0).getJSONObject("address");
            // Locality is preferred, with adminDistrict2 as the fallback, followed by ", " and
            // adminDistrict; for example, locality Springfield with adminDistrict IL gives
            // "Springfield, IL".
            if (jsonObject.has("locality")) {
                reverseGeocodedLocation += jsonObject.getString("locality");
            } else {
                reverseGeocodedLocation += jsonObject.getString("adminDistrict2");
            }

            reverseGeocodedLocation += ", ";
            reverseGeocodedLocation += jsonObject.getString("adminDistrict");
            return reverseGeocodedLocation;
        } catch (final Exception ex) {
            Instrumentation.LogException(ex);
        }

        return null;
    }
}
