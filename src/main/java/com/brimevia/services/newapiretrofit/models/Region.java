/*
 * Holds country, country code, region, region name and zip as strings, each written through its
 * own setter, with no getters to read them back.
 */
package com.brimevia.services.newapiretrofit.models;

public class Region {
    private String country;
    private String countryCode;
    private String region;
    private String regionName;
    private String zip;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
