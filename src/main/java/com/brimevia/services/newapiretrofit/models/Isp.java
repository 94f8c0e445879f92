/*
 * Holds a name and a time zone string, each assigned through its own setter.
 */
package com.brimevia.services.newapiretrofit.models;

public class Isp {
    private String name;
    private String timeZone;

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
