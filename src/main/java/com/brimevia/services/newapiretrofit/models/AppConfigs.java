/*
 * Holds the app configs reply as raw JsonObject entries and prints itself as JSON.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class AppConfigs {
    private List<JsonObject> apps;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
