/*
 * Exposes a rom number and package path through getters; no code in this class assigns them.
 */
package com.brimevia.services.newapiretrofit.models;

public class RebootResponse {
    private String romNumber;
    private String packagePath;

    public String getRomNumber() {
        return romNumber;
    }

    public String getPackagePath() {
        return packagePath;
    }
}
