/*
 * Holds a single notification id string with a getter and setter, and toString renders it as JSON.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class PushyData {
    private String notificationId;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
