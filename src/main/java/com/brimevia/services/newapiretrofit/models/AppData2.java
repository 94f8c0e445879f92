/*
 * Read-only entry of the persistent apps reply: Gson fills the package name, launch type and
 * launch parameter, and only getters expose them.
 */
package com.brimevia.services.newapiretrofit.models;

public class AppData2 {
    private String packageName;
    private String launchType;
    private String launchParameter;

    public String getPackageName() {
        return packageName;
    }

    public String getlaunchType() {
        return launchType;
    }

    public String getlaunchParameter() {
        return launchParameter;
    }
}
