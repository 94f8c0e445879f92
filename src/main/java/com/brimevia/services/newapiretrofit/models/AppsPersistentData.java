/*
 * Wraps the AppData2 list of the persistent apps reply; it stays null when the reply omits it.
 */
package com.brimevia.services.newapiretrofit.models;

import java.util.List;

public class AppsPersistentData {
    private List<AppData2> appDataList;

    public List<AppData2> getAppDataList() {
        return appDataList;
    }
}
