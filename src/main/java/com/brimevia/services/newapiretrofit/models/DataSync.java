/*
 * Sync flag and interval decoded from the configs reply; with no accessors, they can only be read
 * by reflection.
 */
package com.brimevia.services.newapiretrofit.models;

public class DataSync {
    private boolean enabled;
    private int interval;
}
