/*
 * Turns a JSON response holding a "value" array into a list of BingPlace objects. Each entry is
 * read from its name, address, geo and sub-type hint fields. The type argument chooses the naming
 * and filtering rule, and duplicates are removed by name. Parse failures are reported through
 * Instrumentation and never thrown, so the caller always gets a list, possibly empty.
 */
package com.obririo.hashmaps.model;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.network.GetBingPlaces;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BingPlace {
    public String name;
    public double latitude;
    public double longitude;

    public static List<BingPlace> parse(String json, GetBingPlaces.Type type) {
        List<BingPlace> bingPlaces = new ArrayList<>();
        // Deduplication relies on equals and hashCode comparing only the name. The first entry
        // with a given name claims it, so a later entry with the same name is skipped even when
        // the first one failed the filter.
        Set<BingPlace> distinctBingPlaceSet = new HashSet<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray results = jsonObject.getJSONArray("value");
            for (int i = 0; i < results.length(); i++) {
                // Each entry has its own try, so an entry missing a field is reported and skipped
                // without stopping the loop.
                try {
                    JSONObject value = results.getJSONObject(i);
                    JSONObject persentationInfo = value.getJSONObject("entityPresentationInfo");
                    // The hints array is turned into JSON text, so the checks below match
                    // substrings of that text.
                    String subTypes = persentationInfo.getJSONArray("entitySubTypeHints").toString();
                    JSONObject address = value.getJSONObject("address");
                    JSONObject geo = value.getJSONObject("geo");
                    switch (type) {
                        case CITIES:

                            BingPlace bingPlace = new BingPlace(address.getString("text"), geo.getDouble("latitude"), geo.getDouble("longitude"));
                            if (distinctBingPlaceSet.add(bingPlace)) {
                                // CITIES keeps only United States entries whose hints include
                                // PopulatedPlace, named by their address text.
                                if (address.getString("addressCountry").equals("United States") && subTypes.contains("PopulatedPlace")) {
                                    bingPlaces.add(bingPlace);
                                }
                            }
                            break;
                        case ALL:
                            // An empty or missing name falls back to the address text.
                            String name = value.optString("name").equals("") ? address.getString("text") : value.getString("name");
                            String countryIso = address.optString("countryIso");
                            // A non-empty country ISO is appended after a comma. For example, a
                            // name "Paris" with countryIso "FR" becomes "Paris, FR".
                            bingPlace = new BingPlace(name + (countryIso.equals("") ? "" : ", " + countryIso), geo.getDouble("latitude"), geo.getDouble("longitude"));
                            if (distinctBingPlaceSet.add(bingPlace)) {
                                if (subTypes.contains("PopulatedPlace") ||
                                        subTypes.contains("Island") ||
                                        subTypes.contains("Park") ||
                                        subTypes.contains("AdminDivision1") ||
                                        subTypes.contains("AdminDivision2") ||
                                        subTypes.contains("CountryRegion")) {
                                    bingPlaces.add(bingPlace);
                                }
                            }
                            break;
                    }
                } catch (Exception ex) {
                    Instrumentation.LogException(ex);
                }
            }
        } catch (Exception ex) {
            // This catch is reached if the root JSON or its "value" array cannot be read; whatever
            // was collected so far is returned.
            Instrumentation.LogException(ex);
        }
        return bingPlaces;
    }

    public BingPlace(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object object) {
        // Places are equal when their names match; a place with a null name equals nothing.
        return object instanceof BingPlace && this.name != null && this.name.equals(((BingPlace) object).name);
    }

    @Override
    public int hashCode() {
        // Uses only the name, matching equals; name must be non-null, or this throws.
        return this.name.hashCode();
    }
}
