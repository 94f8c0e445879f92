/*
 * Holds a list of permission strings with no accessors; toString outputs it as JSON with a
 * permissions array.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

import java.util.List;

public class Permissions {
    private List<String> permissions;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
