/*
 * Records a supported flag and a type string, set through setters only.
 */
package com.brimevia.services.newapiretrofit.models;

public class Mediacas {
    private boolean isSupported;
    private String type;

    public void setIsSupported(boolean isSupported) {
        this.isSupported = isSupported;
    }

    public void setType(String type) {
        this.type = type;
    }
}
