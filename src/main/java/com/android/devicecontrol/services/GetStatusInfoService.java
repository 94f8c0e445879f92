/*
 * Collects a device status snapshot: a public IP geolocation lookup, an optional speed test, a
 * wireless scan and, when enabled, a Bluetooth scan. Each result is stored in preferences. When a
 * check ends, whether it succeeded or failed, it sends an ACTION_RECEIVED_INFO_STATUS broadcast
 * carrying an EXTRA_INFO key. The service's own receiver gathers those keys in verifiedMaps and
 * stops the service once their count reaches totalVerifications. The speed test is chained from
 * the location callbacks, not launched in onStartCommand, so it always runs after the lookup. When
 * the start intent carried an action, completion first broadcasts SEND_DEVICE_STATUS_PERIODIC with
 * the remote action id.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.agilecontent.speedtest.core.Speedtest;
import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.utils.BluetoothUtils;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.utils.WifiUtils;
import com.google.gson.JsonObject;
import com.brimevia.services.SocketIoServices;
import com.brimevia.services.newapiretrofit.LocationService;
import com.brimevia.services.newapiretrofit.models.Bluetooth;
import com.brimevia.services.newapiretrofit.models.GeoLocation;
import com.brimevia.services.newapiretrofit.models.Isp;
import com.brimevia.services.newapiretrofit.models.Location;
import com.brimevia.services.newapiretrofit.models.Region;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.newapiretrofit.models.Wireless;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStatusInfoService extends Service {

    private static String TAG = GetStatusInfoService.class.getSimpleName();
    /**
     * Static, so it is shared across service instances. It becomes true once the checks are
     * launched and is reset only in onDestroy, so start requests during a run do not register
     * receivers or launch checks a second time.
     */
    private static boolean isRunning = false;
    /**
     * Both are taken from the latest start intent that has extras. A non-null receivedAction is
     * what makes completion send the periodic status broadcast.
     */
    String receivedAction;
    String remoteActionId;

    public static final String ACTION_POOLING = "ACTION_POOLING";
    public static final String REMOTE_ACTION_ID = "REMOTE_ACTION_ID";

    public static boolean isIsRunning() {
        return isRunning;
    }

    /**
     * Speed test configuration from EXTRA_SPEED_CONFIGS. It is read when checkSpeedTest runs, and
     * when it is null or disabled the test is skipped but still reported.
     */
    private SpeedTest speedTest;
    /**
     * Number of distinct EXTRA_INFO keys needed before the run counts as finished. verifiedMaps is
     * keyed by those values, so a check that reports twice is counted once.
     */
    private int totalVerifications;
    private Map<String, Boolean> verifiedMaps;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate isRunning= " + isRunning);
        // The maps and receivers are set up only when no run is active, matching the guard on
        // launching the checks.
        if (!isRunning) {
            verifiedMaps =new HashMap<>();
            registerReceiver(receiverInfoStatus, new IntentFilter("ACTION_RECEIVED_INFO_STATUS"));
            WifiUtils.getInstance(this).registerReceiver(this);
            if (getResources().getBoolean(R.bool.is_bluetooth_enabled)) {
                BluetoothUtils.getInstance().registerReceiver(this);
                // Four keys are expected: location, speedtest, wireless and bluetooth. Without
                // Bluetooth only the first three are expected.
                totalVerifications = 4;
            } else {
                totalVerifications = 3;
            }
            Log.i(TAG, "Total verifications: " + totalVerifications);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Unregisters what onCreate registered, including Bluetooth only under the same resource
        // flag. Resetting isRunning afterwards lets the next start run the checks again.
        unregisterReceiver(receiverInfoStatus);
        receiverInfoStatus = null;
        verifiedMaps = null;
        WifiUtils.getInstance(this).unregisterReceiver(this);
        if (getResources().getBoolean(R.bool.is_bluetooth_enabled)) {
            BluetoothUtils.getInstance().unregisterReceiver(this);
        }
        isRunning = false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action logged here is the one from the previous start, because receivedAction is
        // updated just below.
        Log.i(TAG, "onStartCommand isRunning" + isRunning + " action: " + receivedAction);
        // An intent without extras leaves the previous action and id in place, even if it has an
        // action of its own.
        if (intent != null && intent.getExtras() != null) {
            receivedAction = intent.getAction();
            remoteActionId = intent.getStringExtra(REMOTE_ACTION_ID);
            if (intent.hasExtra("EXTRA_SPEED_CONFIGS")) {
                speedTest = intent.getParcelableExtra("EXTRA_SPEED_CONFIGS");
            }
        }
        // The checks are launched only once per run. Later starts during a run can only replace
        // the action, the id and the speed test configuration.
        if (!isRunning) {
            checkLocation();
            if (getResources().getBoolean(R.bool.is_bluetooth_enabled)) {
                checkBluetoothDevices();
            }
            checkWireless();
            isRunning = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void checkLocation() {
        SingleObserver<JsonObject> locationObserver = new SingleObserver<JsonObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(JsonObject jsonObject) {
                Location location = parseLocationFromResponse(jsonObject);
                Log.i(TAG, "onSuccess location data" + location.toString());
                PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_LOCATION", location);
                // The "query" field of the response is stored as the public IP under PREF_ISP.
                Log.i(TAG, "Public ip: " + jsonObject.get("query").getAsString());
                PreferenceUtils.saveString(DeviceControl.getInstance(), "PREF_ISP", jsonObject.get("query").getAsString());
                // The speed test starts after the location lookup, whether it succeeded or not.
                checkSpeedTest();
                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_LOCATION");
                Utils.sendBroadCast(DeviceControl.getInstance(), intent);
            }

            @Override
            public void onError(Throwable e) {
                // A failed lookup still reports the location entry, so completion does not wait on
                // it, and the speed test still runs.
                Log.e(TAG, String.valueOf(e.getMessage()));
                checkSpeedTest();
                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_LOCATION");
                Utils.sendBroadCast(DeviceControl.getInstance(), intent);
            }
        };

        // The lookup runs on the computation scheduler, so the observer callbacks do not run on
        // the main thread.
        LocationService.getInstance(DeviceControl.getInstance()).getLocationInfo(Schedulers.computation(), locationObserver);
    }

    /**
     * Maps the flat response fields into nested Isp, Region and GeoLocation objects. For example,
     * "lat" and "lon" are read as doubles into GeoLocation.
     */
    public Location parseLocationFromResponse(JsonObject response) {
        Location location = new Location();
        Isp isp = new Isp();
        isp.setName(response.get("isp").getAsString());
        isp.setTimeZone(response.get("timezone").getAsString());
        location.setIsp(isp);

        Region region = new Region();
        region.setCountry(response.get("country").getAsString());
        region.setCountryCode(response.get("countryCode").getAsString());
        region.setRegion(response.get("region").getAsString());
        region.setRegionName(response.get("regionName").getAsString());
        region.setZip(response.get("zip").getAsString());
        location.setRegion(region);

        GeoLocation geoLocation = new GeoLocation();
        geoLocation.setLatitude(response.get("lat").getAsDouble());
        geoLocation.setLongitude(response.get("lon").getAsDouble());
        location.setGeoLocation(geoLocation);
        return location;
    }


    /**
     * Registered without a handler, so onReceive runs on the main thread. Every check's completion
     * passes through here.
     */
    private BroadcastReceiver receiverInfoStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("ACTION_RECEIVED_INFO_STATUS")) {
                    if (intent.getExtras() != null && intent.hasExtra("EXTRA_INFO")) {
                        // Marks the check named by EXTRA_INFO as done. Putting the same key again
                        // overwrites the entry and leaves the size unchanged.
                        verifiedMaps.put(intent.getStringExtra("EXTRA_INFO"), true);
                        Log.i(TAG, "Received extra: " + intent.getStringExtra("EXTRA_INFO"));
                    }
                    // For example, with Bluetooth enabled, once location, wireless and bluetooth
                    // have reported the size is 3 and the service waits. The speedtest report
                    // makes it 4 and triggers finishing.
                    if (verifiedMaps.size() == totalVerifications) {
                        Log.i(TAG, "Finishing..." );
                        if (receivedAction != null) {//send broadcast
                            Intent intentExtra = new Intent("SEND_DEVICE_STATUS_PERIODIC");
                            intentExtra.putExtra(REMOTE_ACTION_ID, remoteActionId);
                            // Sent only to the current user's receivers.
                            context.sendBroadcastAsUser(intentExtra, Process.myUserHandle());
                        }
                        // stopSelf leads to onDestroy, which unregisters this receiver and clears
                        // isRunning for the next run.
                        stopSelf();

                    }


                }
            }
        }
    };

    /*
     * * Checking speedtest
     * */
    int count = 0;

    /**
     * Each attempt builds a new JSONObject, so a retry discards the partial values of the failed
     * attempt.
     */
    private void checkSpeedTest() {
        if (speedTest != null && speedTest.getEnabled()) {
            final JSONObject jsonObject = new JSONObject();
            Utils.checkLibreSpeedTest(speedTest, new Speedtest.SpeedtestHandler() {
                @Override
                public void onDownloadUpdate(double dl, double progress) {
                    try {
                        // Overwritten on every progress update, so the last reported download
                        // value is the one that gets stored.
                        jsonObject.put("download", Utils.format(dl));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onUploadUpdate(double ul, double progress) {
                    try {
                        jsonObject.put("upload", Utils.format(ul));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Ping, jitter and IP info callbacks are ignored, so only download and upload end
                // up in the stored result.
                @Override
                public void onPingJitterUpdate(double ping, double jitter, double progress) {

                }

                @Override
                public void onIPInfoUpdate(String ipInfo) {

                }

                @Override
                public void onEnd() {
                    Log.i(TAG, "onEnd: " + jsonObject.toString());
                    // An empty result is saved as none; the speedtest entry is reported either way.
                    PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_SPEED_TEST_DATA1",
                            jsonObject.length() > 0 ? jsonObject.toString() : null);
                    Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                    intent.putExtra("EXTRA_INFO", "EXTRA_INFO_SPEEDTEST");
                    Utils.sendBroadCast(DeviceControl.getInstance(), intent);
                }

                @Override
                public void onCriticalFailure(String err) {
                    Log.e(TAG, "Failure: " + err);
                    Log.i(TAG, "Count: " + count);
                    // Only "Failed to get response headers" errors retry. count goes 0..7 over
                    // eight retries, and the failure seen at count 8, or any other error, clears
                    // the stored data and reports. count is reset only in this branch.
                    if (count > 7 || !err.contains("Failed to get response headers")) {
                        count = 0;
                        //if failed dont send that status
                        PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_SPEED_TEST_DATA1", null);
                        Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                        intent.putExtra("EXTRA_INFO", "EXTRA_INFO_SPEEDTEST");
                        Utils.sendBroadCast(DeviceControl.getInstance(), intent);
                    } else if (err.contains("Failed to get response headers")) {
                        count++;
                        //retry
                        checkSpeedTest();
                    }
                }

                @Override
                public void onTestIDReceived(String id, String shareURL) {

                }
            });
        } else {
            //if disabled then send null
            PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_SPEED_TEST_DATA1", null);
            // Reporting at once keeps the completion count from waiting on a test that will never
            // run.
            Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
            intent.putExtra("EXTRA_INFO", "EXTRA_INFO_SPEEDTEST");
            Utils.sendBroadCast(DeviceControl.getInstance(), intent);

        }

    }

    /*
     * checking bluetooth
     * */

    private void checkBluetoothDevices() {
        // Either result reports the bluetooth key, so a failed scan still lets the run finish.
        // Only a successful scan is saved.
        SingleObserver<Bluetooth> bluetoothObserver = new SingleObserver<Bluetooth>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Bluetooth bluetooth) {
                Log.i(TAG, "onSuccess bluetooth" + bluetooth.toString());
                PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_BLUETOOTH", bluetooth);
                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_BLUETOOTH");
                Utils.sendBroadCast(DeviceControl.getInstance(), intent);
            }

            @Override
            public void onError(Throwable e) {
                com.android.devicecontrol.utils.Log.e(TAG, String.valueOf(e.getMessage()));
                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_BLUETOOTH");
                Utils.sendBroadCast(DeviceControl.getInstance(), intent);
            }
        };
        // Work is subscribed on the computation scheduler and observed on the single scheduler, so
        // the callbacks run one after another on one background thread.
        BluetoothUtils.getInstance().startScanningDevices().subscribeOn(Schedulers.computation()).observeOn(Schedulers.single()).subscribe(bluetoothObserver);
    }

    private void checkWireless() {
        SingleObserver<Wireless> wirelessObserver = new SingleObserver<Wireless>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Wireless wireless) {
                // The scan result is passed through getWirelessInfo, and its return value is what
                // gets logged and stored.
                wireless = SocketIoServices.getInstance(DeviceControl.getInstance()).getWirelessInfo(DeviceControl.getInstance(), wireless);
                com.android.devicecontrol.utils.Log.i(TAG, "onSuccess wireless" + wireless.toString());
                PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_WIRELESS", wireless);
                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_WIRELESS");
                Utils.sendBroadCast(DeviceControl.getInstance(), intent);

            }

            @Override
            public void onError(Throwable e) {
                // The error is logged at info level, and the wireless key is still reported so
                // completion is not blocked.
                com.android.devicecontrol.utils.Log.i(TAG, String.valueOf(e.getMessage()));
                Intent intent = new Intent("ACTION_RECEIVED_INFO_STATUS");
                intent.putExtra("EXTRA_INFO", "EXTRA_INFO_WIRELESS");
                Utils.sendBroadCast(DeviceControl.getInstance(), intent);

            }
        };
        // Started at the same point as the location and Bluetooth checks, so all three run
        // concurrently with one another.
        WifiUtils.getInstance(DeviceControl.getInstance()).startScanning2().subscribeOn(Schedulers.computation()).observeOn(Schedulers.single()).subscribe(wirelessObserver);
    }
}
