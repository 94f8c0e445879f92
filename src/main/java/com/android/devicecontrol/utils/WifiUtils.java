/*
 * Wraps WifiManager for scanning, counting and connecting to Wi-Fi networks. getInstance must be
 * called first, because the constructor sets the shared static manager that every other method
 * uses. Scan results arrive only after registerReceiver. The receiver then updates foundSSIDs and,
 * if startScanning2 has stored an emitter, completes that RxJava Single with the saved-network and
 * visible-SSID counts. addNewWifiConfiguration reuses a saved profile whose SSID matches, fills in
 * the security settings, then adds the profile, enables it and reconnects.
 */
package com.android.devicecontrol.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.brimevia.services.newapiretrofit.models.Wireless;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.List;

public class WifiUtils {

    private static final String TAG = "WifiUtils";
    private static WifiUtils instance;
    /**
     * Static but set in the private constructor, so it stays null until getInstance has run once.
     */
    private static WifiManager mWifiManager;

    /**
     * Must be paired with unregisterReceiver on the same context; without registration no scan
     * result is ever delivered and no Single completes.
     */
    public void registerReceiver(Context context) {
        context.registerReceiver(mWifiScanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(mWifiScanReceiver);
    }

    public void startScanning() {
        mWifiManager.startScan();
    }

    /**
     * The scan starts only when the Single is subscribed. Each subscription replaces the stored
     * emitter, so only the latest subscriber receives the next non-empty result.
     */
    public Single<Wireless> startScanning2() {
        return Single.create(new SingleOnSubscribe<Wireless>() {
            @Override
            public void subscribe(SingleEmitter<Wireless> emitter) throws Exception {
                WifiUtils.this.emitter = emitter;
                mWifiManager.startScan();
            }
        });
    }

    /**
     * Holds the size of the last non-empty scan result, and 0 before any result arrives.
     */
    int foundSSIDs = 0;
    private SingleEmitter<Wireless> emitter;
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> scanResults = mWifiManager.getScanResults();
                // Empty or null results change nothing and emit nothing, so a subscriber waits
                // until a scan sees at least one network.
                if(scanResults != null && scanResults.size() > 0) {
                    foundSSIDs = scanResults.size();
                    Wireless wireless = new Wireless();
                    wireless.setSavedNetworks(getConfiguredNetworksCount());
                    wireless.setAvailableSsids(foundSSIDs);
                    if (emitter != null) {
                        emitter.onSuccess(wireless);
                    }
                }
            }
        }
    };

    public static WifiUtils getInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtils(context);
        }
        return instance;
    }

    private WifiUtils(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static final String WPA = "wpa";
    public static final String WEP = "wep";
    public static final String OPEN = "open";

    /**
     * Returns -1 for an empty SSID or a WPA password that is too short; otherwise it returns the
     * id from addNetwork. Any authAlgorithm value other than "wpa" or "wep" is treated as open.
     */
    public int addNewWifiConfiguration(String ssid, String password, String authAlgorithm) {
        if(ssid.isEmpty()) {
            return -1;
        }
        final WifiConfiguration config = getExistingConfig(ssid);
        WifiConfiguration wifiConfig = null;
        if (config != null) {
            Log.i(TAG, "Found config: " + config.toString());
            wifiConfig = config;
        } else {
            wifiConfig = new WifiConfiguration();
        }
        // WifiConfiguration expects the SSID wrapped in double quotes, so "Home" is stored as
        // "\"Home\"".
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        int profileId = -1;

        switch (authAlgorithm) {
            case OPEN:
            default:
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.preSharedKey = null;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK, false);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK, false);
                break;
            case WPA:
                // WPA Network
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                // The password "abc12345" has 8 characters and passes; "abc" fails, and the method
                // returns -1 before any network is added.
                if (!validateWPAPassword(password)) {
                    Log.i(TAG, "Invalid password: must have at least 8 characters");
                    return profileId;
                } else {
                    wifiConfig.preSharedKey = '"' + password + '"';
                }
                break;
            case WEP:
                wifiConfig.wepKeys[0] = "\"" + password + "\"";
                wifiConfig.wepTxKeyIndex = 0;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
        }

        // Wi-Fi is turned on before the profile is added. The device then disconnects and enables
        // the new id with the flag that disables the other saved networks, and reconnect makes it
        // join.
        mWifiManager.setWifiEnabled(true);
        int res = mWifiManager.addNetwork(wifiConfig);
        Log.i(TAG, "Id added: " + res);
        mWifiManager.disconnect();
        mWifiManager.enableNetwork(res, true);
        profileId = res;
        mWifiManager.reconnect();
        return profileId;
    }

    boolean validateWPAPassword(String password) {
        return !password.isEmpty() && password.length() >= 8;
    }

    /**
     * Matching is by substring against the quoted saved SSID, so "Home" also matches a saved
     * "HomeNet". The result of enableNetwork is returned for the first match, and false if nothing
     * is saved or nothing matches.
     */
    public boolean connectToWifiNetwork(String ssid) {
        mWifiManager.setWifiEnabled(true);
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        Log.i(TAG, "Connecting to " + ssid);
        if (list == null) {
            return false;
        }
        for( WifiConfiguration i : list ) {
            Log.i(TAG, i.SSID);
            if(i.SSID.contains(ssid)) {
                Log.i(TAG, "Enabling: " + i.SSID);
                return mWifiManager.enableNetwork(i.networkId, true);
            }
        }
        return false;
    }

    /**
     * Turns Wi-Fi on as a side effect, and returns 0 when the configured list is null.
     */
    public int getConfiguredNetworksCount() {
        int count = 0;
        mWifiManager.setWifiEnabled(true);
        if(mWifiManager.getConfiguredNetworks() != null) {
            return mWifiManager.getConfiguredNetworks().size();
        }
        return count;
    }

    /**
     * Uses the same substring match as connectToWifiNetwork and returns the first saved profile
     * that matches, or null.
     */
    private WifiConfiguration getExistingConfig(String ssid) {
        WifiConfiguration existingConfig = null;
        mWifiManager.setWifiEnabled(true);
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list == null) {
            return existingConfig;
        }
        for( WifiConfiguration i : list ) {
            Log.i(TAG, i.SSID);
            if(i.SSID.contains(ssid)) {
                return i;
            }
        }
        return existingConfig;
    }

    /**
     * Reports the count from the last non-empty scan, which may be stale; it is not a fresh query.
     */
    public int getAvailableSSIDs() {
        return foundSSIDs;
    }
}
