/*
 * Write-only request body: the two setters fill the package name and provision id that
 * provisionIdSet sends as JSON.
 */
package com.brimevia.services.newapiretrofit;

/**
 * Request body that sets a provision id on behalf of a client app.
 */
public class Provision {
    private String packageName;
    private String provisionId;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProvisionId(String provisionId) {
        this.provisionId = provisionId;
    }
}
