/*
 * Lazily creates one process-wide holder whose single Gson every caller of getGson shares.
 */
package com.brimevia.services.utils;

import com.google.gson.Gson;

/**
 * One Gson shared by the services layer, the Retrofit converters and the app.
 */
public class GsonInstance {

    private static GsonInstance instance;

    private final Gson gson = new Gson();

    private GsonInstance() {
    }

    /**
     * synchronized stops two threads that call first at the same moment from each building a
     * holder.
     */
    public static synchronized GsonInstance getInstance() {
        if (instance == null) {
            instance = new GsonInstance();
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
