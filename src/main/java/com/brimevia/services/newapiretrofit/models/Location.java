/*
 * Groups Isp, Region, GeoLocation and CustomLocale objects; toString lets Gson walk into each
 * nested object, so one call renders the whole tree as JSON.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Location {
    private Isp isp;
    private Region region;
    private GeoLocation geoLocation;
    private CustomLocale locale;

    public void setIsp(Isp isp) {
        this.isp = isp;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setLocale(CustomLocale locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
