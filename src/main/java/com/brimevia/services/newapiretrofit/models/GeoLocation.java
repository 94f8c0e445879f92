/*
 * Holds a latitude and longitude as doubles, assigned only through the two setters.
 */
package com.brimevia.services.newapiretrofit.models;

public class GeoLocation {
    private double latitude;
    private double longitude;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
