/*
 * Pairs a package name with a UUID string, both write-only through setters.
 */
package com.brimevia.services.newapiretrofit.models;

public class Uuid {
    private String packageName;
    private String uuid;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
