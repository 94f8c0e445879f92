/*
 * Holds a package name and title with no accessors; toString, as JSON, is the only way they are
 * exposed.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class MediaApp {
    private String packageName;
    private String title;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
