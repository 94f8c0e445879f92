/*
 * Binds AppsUpdateConfigsService in-process and calls its AIDL interface the way an operator's app
 * would. configurations() bridges the callback to a CompletableFuture, so each answer becomes
 * either the JSON or "error code title". The tests compare an online answer with one served while
 * the network is off, and check that a backend error arrives without a handshake. Works and the
 * fake backend are started before the bind and torn down after each test.
 */
package com.android.devicecontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.works.Works;
import com.brimevia.wbcotalibrary.aidl.IResponseAppConfigs;
import com.brimevia.wbcotalibrary.aidl.IWBCAppConfigsService;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** An operator's app binds AppsUpdateConfigsService for the app configurations. */
@RunWith(RobolectricTestRunner.class)
public class AppsUpdateConfigsServiceTest {

    /**
     * Created from the service's local binder, so calls reach the service directly in this
     * process.
     */
    private IWBCAppConfigsService service;

    @Before
    public void setUp() throws Exception {
        Works.init(DeviceControl.getInstance());
        Backend.start();
        Intent bind = new Intent();
        service = IWBCAppConfigsService.Stub.asInterface(
                Robolectric.buildService(AppsUpdateConfigsService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        Backend.stop();
        Works.close();
    }

    /** The JSON answered, or "error code title". */
    private String configurations() throws Exception {
        // Only the first callback counts; CompletableFuture ignores any later completion.
        CompletableFuture<String> answer = new CompletableFuture<>();
        service.getAppConfigurations(new IResponseAppConfigs.Stub() {
            @Override
            public void onError(String title, int code) {
                answer.complete("error " + code + " " + title);
            }

            @Override
            public void onAppConfigurationsResult(Bundle result) {
                answer.complete(result.getString("JSON_RESPONSE"));
            }
        });
        // A missing callback fails the test with a TimeoutException after 20 s instead of hanging.
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void configurationsComeFromTheBackendThenFromTheCacheOffline() throws Exception {
        Works.handshake();
        String served = configurations();
        assertTrue(served, served.contains("\"packageName\":\"com.example.player\""));

        // A null active network makes the box offline, so the second answer must come from what
        // the first one cached.
        shadowOf((ConnectivityManager) DeviceControl.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(served, configurations());
    }

    @Test
    public void backendErrorReachesTheCallerWithItsTitleAndCode() throws Exception {
        // Without a handshake the backend answers 401 with the title Unauthorized.
        assertEquals("error 401 Unauthorized", configurations());
    }
}
