/*
 * Checks the device status report that GetStatusInfoService gathers and sends to the Backend's
 * v1/status endpoint. setUp fixes SDK R and resets the WifiUtils singleton. It serves a CPU
 * temperature through a fake hardware properties binder, starts the Backend, handshakes, and
 * creates RemoteAssistanceService without starting it. gather runs one round for a given start
 * intent. It starts the service, answers its Wi-Fi scan with one result, waits for the status body
 * and destroys the service. The periodic test reaches that intent through the real work chain,
 * while the other tests build it directly with ACTION_REMOTE.
 */
package com.android.devicecontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CpuUsageInfo;
import android.os.IHardwarePropertiesManager;

import com.android.devicecontrol.utils.WifiUtils;
import com.android.devicecontrol.works.GetStatusInfoWork;
import com.android.devicecontrol.works.RemoteAndChannelWorksTest;
import com.android.devicecontrol.works.RemoteControlWork;
import com.android.devicecontrol.works.WorkUtils;
import com.android.devicecontrol.works.Works;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.utils.GsonInstance;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** The device status, gathered by GetStatusInfoService and sent by RemoteAssistanceService. */
@RunWith(RobolectricTestRunner.class)
public class StatusReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and destroyed in tearDown; the tests start it only through the status
     * round.
     */
    private ServiceController<RemoteAssistanceService> remote;

    @Before
    public void setUp() throws Exception {
        Works.init(app);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        // Cleared so the next WifiUtils instance binds to this test's application.
        ReflectionHelpers.setStaticField(WifiUtils.class, "instance", null);
        // The box's CPU temperature, which Robolectric does not serve.
        ShadowServiceManager.addBinderService(Context.HARDWARE_PROPERTIES_SERVICE, IHardwarePropertiesManager.class,
                new IHardwarePropertiesManager.Stub() {
                    @Override
                    public float[] getDeviceTemperatures(String pkg, int type, int source) {
                        // A single sensor value is answered whatever package, type or source is
                        // asked.
                        return new float[]{47.8f};
                    }

                    @Override
                    public CpuUsageInfo[] getCpuUsages(String pkg) {
                        return new CpuUsageInfo[0];
                    }

                    @Override
                    public float[] getFanSpeeds(String pkg) {
                        return new float[0];
                    }
                });
        Backend.start();
        Works.handshake();
        // Only created, not started; it stays alive so the status round has its receiver.
        remote = Robolectric.buildService(RemoteAssistanceService.class).create();
    }

    @After
    public void tearDown() {
        remote.destroy();
        Backend.stop();
    }

    /** Runs the service as the start intent asks, answering its Wi-Fi scan as the system would. */
    private void gather(Intent start) throws InterruptedException {
        // Started before the scan results exist, so the service's scan is answered by the
        // broadcast below, as the system would.
        ServiceController<GetStatusInfoService> service =
                Robolectric.buildService(GetStatusInfoService.class, start).create().startCommand(0, 1);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One network, which the status reports as availableSsids 1.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -40, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The round is over once its body has reached v1/status.
        Works.await(() -> Backend.lastBody("v1/status") != null);
        service.destroy();
    }

    @Test
    public void periodicWorkReadsTheRemoteThenGathersLocationSpeedWifiAndBluetoothThenPutsTheStatus() throws Exception {
        // The remote reports a battery of 85, which must come back under resources.remote.battery.
        RemoteAndChannelWorksTest.bondRemoteWithBattery(85);
        GetStatusInfoWork.addSpeedTestConfigs(GsonInstance.getInstance().getGson()
                .fromJson("{\"enabled\": true, \"server\": \"\"}", SpeedTest.class));
        // Enqueued before it is run, so Works.run finds the work by its tag.
        WorkUtils.enqueuePeriodicRequest("GetStatusInfoWork", GetStatusInfoWork.class, 30, TimeUnit.MINUTES);
        Works.run("GetStatusInfoWork");
        Works.run(RemoteControlWork.TAG);
        // The round starts once the battery read is over, which runRemoteControlWork checks once a minute.
        for (int i = 0; i < 120 && Works.started(GetStatusInfoService.class) == null; i++) {
            Thread.sleep(1000);
        }
        Intent start = Works.started(GetStatusInfoService.class);
        // A periodic round starts the service with ACTION_POOLING.
        assertEquals("ACTION_POOLING", start.getAction());

        gather(start);

        JsonObject status = JsonParser.parseString(Backend.lastBody("v1/status")).getAsJsonObject();
        // The region comes from the Backend's location data.
        assertEquals("Madrid", status.getAsJsonObject("location").getAsJsonObject("region")
                .get("regionName").getAsString());
        JsonObject network = status.getAsJsonObject("network");
        // The public IP is the Backend's own local address.
        assertEquals("127.0.0.1", network.getAsJsonObject("internet").get("publicIp").getAsString());
        // The speed test is enabled here, so the bandwidth is measured and positive.
        assertTrue(network.getAsJsonObject("internet").get("downloadBandwidth").getAsInt() > 0);
        assertEquals(1, network.getAsJsonObject("wireless").get("availableSsids").getAsInt());
        assertNotNull(status.get("bluetooth"));
        assertEquals(85, status.getAsJsonObject("resources").getAsJsonObject("remote").get("battery").getAsInt());
    }

    @Test
    public void roundStartedForARemoteActionCompletesWithoutTheLocationWhenTheLookupFails() throws Exception {
        // The location answer is the JSON literal null, which makes the lookup fail.
        Backend.setData("location", "null");
        gather(new Intent(app, GetStatusInfoService.class).setAction("ACTION_REMOTE")
                .putExtra(GetStatusInfoService.REMOTE_ACTION_ID, "action-7"));

        // The status broadcast carries the action id from the start intent, for example
        // "action-7". get throws if no such broadcast was sent.
        Intent sent = shadowOf(app).getBroadcastIntentsForUser(android.os.Process.myUserHandle()).stream()
                .filter(i -> "SEND_DEVICE_STATUS_PERIODIC".equals(i.getAction())).findFirst().get();
        assertEquals("action-7", sent.getStringExtra(GetStatusInfoService.REMOTE_ACTION_ID));
        JsonObject status = JsonParser.parseString(Backend.lastBody("v1/status")).getAsJsonObject();
        assertFalse(status.has("location"));
        // With the speed test off, the status says so.
        assertEquals(-1, status.getAsJsonObject("network").getAsJsonObject("internet").get("downloadBandwidth").getAsInt());
    }

    @Test
    public void roundCompletesWhenTheSpeedTestServerRefusesTheTest() throws Exception {
        // Points the speed test at a path the Backend does not serve.
        SpeedTest refused = GsonInstance.getInstance().getGson()
                .fromJson("{\"enabled\": true, \"server\": \"http://127.0.0.1:8765/none/\"}", SpeedTest.class);
        gather(new Intent(app, GetStatusInfoService.class).setAction("ACTION_REMOTE")
                .putExtra("EXTRA_SPEED_CONFIGS", refused));

        JsonObject status = JsonParser.parseString(Backend.lastBody("v1/status")).getAsJsonObject();
        // A refused test reports -1, the same as with the test off, and the round still completes.
        assertEquals(-1, status.getAsJsonObject("network").getAsJsonObject("internet").get("downloadBandwidth").getAsInt());
    }
}
