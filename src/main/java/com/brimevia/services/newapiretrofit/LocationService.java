/*
 * A lazily built singleton wraps one Retrofit API whose single GET returns the location answer as
 * a raw JsonObject. getLocationInfo runs the call on the IO scheduler and delivers the result or
 * error to the caller's observer on the scheduler it names.
 */
package com.brimevia.services.newapiretrofit;

import android.content.Context;

import com.brimevia.services.R;
import com.brimevia.services.utils.GsonInstance;
import com.google.gson.JsonObject;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Looks up the public IP and its location (ip-api style JSON: query, isp, timezone, country,
 * countryCode, region, regionName, zip, lat, lon) on the services host.
 */
public class LocationService {

    private static LocationService instance;

    private final Api api;

    interface Api {
        @GET("json")
        Single<JsonObject> getLocationInfo();
    }

    private LocationService(Context context) {
        // Retrofit requires the base URL from the resource to end in a slash, and resolves json
        // relative to it.
        api = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.box_services_url2))
                .addConverterFactory(GsonConverterFactory.create(GsonInstance.getInstance().getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
    }

    public static synchronized LocationService getInstance(Context context) {
        if (instance == null) {
            instance = new LocationService(context);
        }
        return instance;
    }

    public void getLocationInfo(Scheduler observeOn, SingleObserver<JsonObject> observer) {
        // Every call makes a fresh HTTP request, because subscribing the Single runs the call
        // again; nothing is cached here.
        api.getLocationInfo().subscribeOn(Schedulers.io()).observeOn(observeOn).subscribe(observer);
    }
}
