package com.android.devicecontrol;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the backend stand-in, then the app on its host, Robolectric, which creates the Application from
 * the manifest; the log goes to standard output (-Drobolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Backend.start();
        System.out.println("Started " + DeviceControl.getInstance().getPackageName());
    }
}
