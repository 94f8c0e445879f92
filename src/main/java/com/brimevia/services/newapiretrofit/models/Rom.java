/*
 * Holds id, romNumber, version, url, md5, size and urgent fields with no accessors; toString's
 * Gson JSON is the only way they are exposed.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Rom {
    private String id;
    private String romNumber;
    private String version;
    private String url;
    private String md5;
    private long size;
    private boolean urgent;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
