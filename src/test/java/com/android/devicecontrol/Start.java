/*
 * Drives the whole startup once in a single Robolectric test, printing a "===" banner before each
 * stage and running each scheduled work by hand.
 */
package com.android.devicecontrol;

import android.content.Intent;
import android.os.Build;

import com.android.devicecontrol.works.HandshakeWork;
import com.android.devicecontrol.works.HelpSyncWork;
import com.android.devicecontrol.works.Works;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): the backend stand-in, then the app on its host, Robolectric, which creates the Application
 * from the manifest, as the box (Android 11) does at boot: BootReceiver, the handshake, the bootstrap sync and the
 * works it schedules, each run as WorkManager would once due. The log goes to standard output
 * (-Drobolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Started first so it is up before the boot broadcast leads to any request.
        Backend.start();
        // SDK_INT is forced to 30 before DeviceControl is fetched, so every version check from
        // then on sees Android 11.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        DeviceControl app = DeviceControl.getInstance();
        Works.init(app);

        print("Boot");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Waiting until HandshakeWork is pending keeps the test from running it before the
        // receiver schedules it. The same wait gates HelpSyncWork after the handshake.
        Works.await(() -> Works.pending(HandshakeWork.TAG) != null);

        print("HandshakeWork");
        Works.run(HandshakeWork.TAG);
        Works.await(() -> Works.pending(HelpSyncWork.TAG) != null);

        print("HelpSyncWork and HelpOperationsService");
        Works.sync();
        print("Scheduled works");
        Works.enqueued().forEach(work -> System.out.println("  " + work));
        for (String work : new String[] {"GetPermissionsWork", "DeviceControlUpdateWork", "RegisterPushServicesWork"}) {
            print(work);
            Works.run(work);
            // The half-second pause gives each work's background effects time to log before the
            // next banner.
            Thread.sleep(500);
        }
        print("Help & Support");
        com.android.devicecontrol.ui.Screens.helpAndSupport();
        Works.close();
    }

    private static void print(String step) {
        System.out.println("=== " + step);
    }
}
