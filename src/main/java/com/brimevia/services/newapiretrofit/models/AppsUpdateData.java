/*
 * Wraps the AppData list returned by the apps-to-install endpoint.
 */
package com.brimevia.services.newapiretrofit.models;

import java.util.List;

public class AppsUpdateData {
    private List<AppData> appDataList;

    public List<AppData> getAppDataList() {
        return appDataList;
    }
}
