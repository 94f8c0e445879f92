/*
 * isInternetConnectedAndValid builds one chain per call. At subscription time, on an IO thread, it
 * checks that Android has validated the active network, pings the services host only if so, and
 * turns any non-2xx reply into an IOException. Both failure kinds, and network errors from the
 * ping itself, reach the observer's onError on the observeOn scheduler. A 2xx response reaches
 * onSuccess.
 */
package com.brimevia.services.newapiretrofit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.brimevia.services.R;

import java.io.IOException;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.GET;

/**
 * Tells "connected without internet" from "server not reachable": the first fails with the
 * message "No internet connection." (the active network is not validated by Android), any other
 * failure means the services host did not answer 2xx.
 */
public class NetworkValidator {

    /**
     * ConnectivityProvider compares this exact text to tell the two failures apart; a different
     * text would turn every unvalidated network into server not reachable.
     */
    private static final String NO_INTERNET = "No internet connection.";

    private static NetworkValidator instance;

    private final Api api;

    interface Api {
        @GET("v1/ping")
        Single<Response<ResponseBody>> ping();
    }

    private NetworkValidator(Context context) {
        // No converter is added, because Response<ResponseBody> needs none; the body is left
        // unread.
        api = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.box_services_url2))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
    }

    public static synchronized NetworkValidator getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkValidator(context);
        }
        return instance;
    }

    public void isInternetConnectedAndValid(Context context, Scheduler observeOn,
                                            SingleObserver<Response<ResponseBody>> observer) {
        // defer moves the capability check to subscription time, which subscribeOn places on the
        // IO thread, so the check reflects the network when the request starts. Example: a 503
        // reply becomes IOException "Server not reachable: HTTP 503", which ConnectivityProvider
        // reports as onServerNotReachable.
        Single.defer(() -> hasValidatedInternet(context) ? api.ping()
                        : Single.<Response<ResponseBody>>error(new IOException(NO_INTERNET)))
                .flatMap(response -> response.isSuccessful() ? Single.just(response)
                        : Single.<Response<ResponseBody>>error(
                                new IOException("Server not reachable: HTTP " + response.code())))
                .subscribeOn(Schedulers.io())
                .observeOn(observeOn)
                .subscribe(observer);
    }

    private static boolean hasValidatedInternet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network or null capabilities, as when offline, give false; VALIDATED means
        // Android's own connectivity check succeeded on that network.
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities =
                network == null ? null : connectivityManager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
