/*
 * Request body for consentSet, pairing a package name with a consent flag; setters only.
 */
package com.brimevia.services.newapiretrofit.models;

public class Consent {
    private String packageName;
    private boolean consent;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }
}
