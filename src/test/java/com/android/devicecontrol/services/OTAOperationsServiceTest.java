/*
 * Binds OTAOperationsService with the OTA bind action, as the OTA app does, and drives the AIDL
 * interface that onBind returns, through Stub.asInterface, against the Backend stub.
 * Callback-based calls are turned into blocking strings. rom and file complete a CompletableFuture
 * and wait at most 20 seconds, with error callbacks becoming "error code message". configurations
 * reads its answer as soon as the call returns. setUp handshakes and sets allow_bindings before
 * binding, so each test starts allowed.
 */
package com.android.devicecontrol.services;

import static com.android.devicecontrol.works.Works.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.works.Works;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.wbcotalibrary.aidl.IBundleCallbackResponse;
import com.brimevia.wbcotalibrary.aidl.IBundleCallbackTest;
import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The OTA app binds OTAOperationsService with com.wbc.ACTION_OTA and calls each method. */
@RunWith(RobolectricTestRunner.class)
public class OTAOperationsServiceTest {

    /**
     * Set anew before each test from a freshly created and bound service.
     */
    private IWBCOTABundleService ota;

    @Before
    public void setUp() throws Exception {
        Works.init(DeviceControl.getInstance());
        Backend.start();
        Works.handshake();
        // allow_bindings is saved before the bind; the refusal test turns it off only after
        // binding and still gets refused, so the flag is read per call.
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "allow_bindings", true);
        Intent bind = new Intent("com.wbc.ACTION_OTA");
        ota = IWBCOTABundleService.Stub.asInterface(
                Robolectric.buildService(OTAOperationsService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        Backend.stop();
        Works.close();
    }

    private static void offline() {
        shadowOf((ConnectivityManager) DeviceControl.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** The ROM's JSON (checkOTAUpdate when cascadeId is null), null for none, or "error code message". */
    private String rom(String cascadeId) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        IBundleCallbackTest callback = new IBundleCallbackTest.Stub() {
            @Override
            public void onOTAResult(Bundle result) {
                // A null bundle is passed on as null, which the tests read as no ROM for that id;
                // otherwise the JSON_RESPONSE string is returned.
                answer.complete(result == null ? null : result.getString("JSON_RESPONSE"));
            }

            @Override
            public void onOTAError(String message, int code) {
                answer.complete("error " + code + " " + message);
            }
        };
        if (cascadeId == null) {
            ota.checkOTAUpdate(callback);
        } else {
            ota.getOTAByCascadeId(cascadeId, callback);
        }
        // get throws TimeoutException after 20 seconds if neither callback fires, failing the test
        // instead of hanging it.
        return answer.get(20, TimeUnit.SECONDS);
    }

    private String file(String id) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        ota.getFile(id, new IBundleCallbackResponse.Stub() {
            @Override
            public void onError(String message, int code) {
                answer.complete("error " + code + " " + message);
            }

            @Override
            public void onSuccessResult(Bundle result) {
                answer.complete(result.getString("JSON_FILE_RESPONSE"));
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    private String configurations() throws Exception {
        // A one-slot array lets the anonymous callback write the result; it is read right after
        // the call, so the service must answer before getConfigurations returns or null comes
        // back.
        String[] answer = new String[1];
        ota.getConfigurations(new IResponseConfigsCallback.Stub() {
            @Override
            public void onResultMaintenance(boolean otaEnabled, int otaInterval, boolean maintenanceOn,
                                            boolean downloadUrgentOTA, boolean allowLocal, String startTime,
                                            String endTime) {
                // The seven values are joined by spaces in parameter order, the format the
                // expected strings use.
                answer[0] = otaEnabled + " " + otaInterval + " " + maintenanceOn + " " + downloadUrgentOTA + " "
                        + allowLocal + " " + startTime + " " + endTime;
            }
        });
        return answer[0];
    }

    /** Whether checkReboot unregistered the ROM (DELETE v1/rom/register), once the backend's answer is handled. */
    private boolean checkRebootUnregisters() throws Exception {
        ota.checkReboot();
        // First waits for the reboot request, then polls v1/rom/register up to 20 times at 100 ms,
        // about 2 seconds, for the empty body the DELETE leaves; a false result therefore takes
        // the full wait.
        await(() -> Backend.lastBody("v1/reboot") != null);
        for (int i = 0; i < 20 && !"".equals(Backend.lastBody("v1/rom/register")); i++) {
            Thread.sleep(100);
        }
        return "".equals(Backend.lastBody("v1/rom/register"));
    }

    @Test
    public void checkOTAUpdateAnswersTheServedRom() throws Exception {
        String rom = rom(null);
        // The ROM is served from the stub's data; its number is matched inside the returned JSON.
        assertTrue(rom, rom.contains("\"romNumber\":\"RP1A.201005.005\""));
    }

    @Test
    public void getOTAByCascadeIdAnswersThatRomOrNone() throws Exception {
        String rom = rom("cascade-1");
        assertTrue(rom, rom.contains("\"id\":\"cascade-1\""));
        // An unknown cascade id gives a null result rather than an error.
        assertNull(rom("cascade-9"));
    }

    @Test
    public void getFileAnswersTheServedFileOrTheServersError() throws Exception {
        String file = file("welcome");
        assertTrue(file, file.contains("\"name\":\"welcome.txt\""));
        // The server's 404 reaches onError with its status and message.
        assertEquals("error 404 No file missing", file("missing"));
    }

    @Test
    public void getConfigurationsAnswersTheSyncedBootstrap() throws Exception {
        JsonObject bootstrap = JsonParser.parseString(
                Files.readString(Paths.get("stubs/backend/data/bootstrap.json"))).getAsJsonObject();
        // The answered interval is the 12 set here, which shows the configs come from the synced
        // bootstrap rather than defaults.
        bootstrap.getAsJsonObject("configs").getAsJsonObject("ota").addProperty("interval", 12);
        bootstrap.getAsJsonObject("configs").getAsJsonObject("maintenance").addProperty("includeOTAForce", true);
        Backend.setData("bootstrap", bootstrap.toString());
        // The flag makes this sync reschedule the configs, as after boot, using the changed
        // bootstrap.
        Works.prefs().edit().putBoolean("PREF_SCHEDULE_CONFIGS", true).apply();
        Works.sync();

        assertEquals("true 12 true true false 2024-01-01T02:00:00 2024-01-01T05:00:00", configurations());
    }

    @Test
    public void submitErrorinfoSendsTheOtaFailure() throws Exception {
        ota.submitErrorinfo(3, "Not enough space");
        await(() -> Backend.lastBody("v1/failures/ota") != null);

        // The body is compared exactly, so key names and their order, errorCode then errorData,
        // both matter.
        assertEquals("{\"errorCode\":3,\"errorData\":\"Not enough space\"}", Backend.lastBody("v1/failures/ota"));
    }

    @Test
    public void registerRomSendsTheRomAndItsPath() throws Exception {
        ota.registerRom("RP1A.201005.005", "/cache/update.zip");
        await(() -> Backend.lastBody("v1/rom/register") != null);

        assertEquals("{\"romNumber\":\"RP1A.201005.005\",\"packagePath\":\"/cache/update.zip\"}",
                Backend.lastBody("v1/rom/register"));
    }

    @Test
    public void checkRebootUnregistersTheRegisteredRom() throws Exception {
        // The backend answers the reboot check with a registered ROM, which should lead to the
        // unregister.
        Backend.setData("reboot", "{\"romNumber\": \"RP1A.201005.005\", \"packagePath\": \"/cache/update.zip\"}");
        assertTrue(checkRebootUnregisters());
    }

    @Test
    public void notAllowedOtaChecksAndFilesAreRefused() throws Exception {
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "allow_bindings", false);

        // Every refused call answers onOTAError with code 0; the null bodies on both paths show
        // that no request reached the backend.
        assertEquals("error 0 Operation not allowed", rom(null));
        assertEquals("error 0 Operation not allowed", rom("cascade-1"));
        assertEquals("error 0 Operation not allowed", file("welcome"));
        assertNull(Backend.lastBody("v1/roms"));
        assertNull(Backend.lastBody("v1/files/welcome"));
    }

    @Test
    public void offlineOtaCheckAndFileAnswerTheirErrors() throws Exception {
        offline();

        // Offline, the two calls fail differently: the ROM check reports code 0 with a null API
        // error, and the file call reports 500 with a network message.
        assertEquals("error 0 Error from API is null", rom(null));
        assertEquals("error 500 No network connection.", file("welcome"));
    }

    @Test
    public void backendErrorReachesTheOtaCheckWithItsInfoAndStatus() throws Exception {
        // After the restart the backend answers 401 Unknown token, which reaches onOTAError with
        // that status and message.
        Backend.stop();
        Backend.start();

        assertEquals("error 401 Unknown token", rom(null));
    }

    @Test
    public void getConfigurationsWithoutOtaInTheCachedBootstrapAnswersOff() throws Exception {
        // A cached bootstrap with maintenance but no ota config, read while offline, answers every
        // value as off: false, 0 and null times.
        BootstrapData cached = GsonInstance.getInstance().getGson().fromJson(
                "{\"configs\": {\"maintenance\": {\"enabled\": true}}}", BootstrapData.class);
        PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_BOOTSTRAP", cached);
        offline();

        assertEquals("false 0 false false false null null", configurations());
    }

    @Test
    public void checkRebootWithNothingRegisteredUnregistersNothing() throws Exception {
        // With nothing registered no DELETE follows, so this waits out the whole poll before
        // returning false.
        assertFalse(checkRebootUnregisters());
    }

    @Test
    public void checkRebootUnregistersWhenTheBackendFails() throws Exception {
        // With the restarted backend failing the reboot check, the ROM is still expected to be
        // unregistered.
        Backend.stop();
        Backend.start();

        assertTrue(checkRebootUnregisters());
    }
}
