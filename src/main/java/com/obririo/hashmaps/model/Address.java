/*
 * Address fields filled by Jackson, with unknown JSON keys ignored, plus a helper that reduces an
 * address to its region and country.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {
    public String Area;
    public String Locality;
    public String Country;

    public String Region;
    public String AddressText;

    /**
     * Returns a new Address with only Region, Country and AddressText set. AddressText is the
     * region, followed by ", " and the country unless the country is "United States". Country must
     * not be null here.
     */
    public static Address getAddressForRegion(Address address) {
        Address regionAddress = new Address();
        regionAddress.Region = address.Region;
        regionAddress.Country = address.Country;
        regionAddress.AddressText = address.Region;
        if (!regionAddress.Country.equals("United States")) {
            regionAddress.AddressText += ", " + regionAddress.Country;
        }
        return regionAddress;
    }
}
