package com.android.devicecontrol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app on its host, Robolectric, which creates the Application from the manifest; the log
 * goes to standard output (-Drobolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        System.out.println("Started " + DeviceControl.getInstance().getPackageName());
    }
}
