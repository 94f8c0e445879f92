/*
 * Holds the counts of saved Wi-Fi networks and visible SSIDs.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Wireless {
    private int savedNetworks;
    private int availableSsids;

    public void setSavedNetworks(int savedNetworks) {
        this.savedNetworks = savedNetworks;
    }

    public void setAvailableSsids(int availableSsids) {
        this.availableSsids = availableSsids;
    }

    @Override
    public String toString() {
        // Renders the JSON form, e.g. {"savedNetworks":3,"availableSsids":12}, with a new Gson on
        // each call.
        return new Gson().toJson(this);
    }
}
