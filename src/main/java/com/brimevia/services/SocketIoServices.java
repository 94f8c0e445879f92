/*
 * A process-wide singleton holding the application context. getMacAddress delegates to a Context
 * extension, and getWirelessInfo fills a caller-supplied Wireless with the number of networks seen
 * in the last Wi-Fi scan.
 */
package com.brimevia.services;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.brimevia.services.newapiretrofit.models.Wireless;
import com.brimevia.services.utils.extensions.ContextExtensionsKt;

import java.util.HashSet;
import java.util.Set;

/**
 * Device identity and Wi-Fi facts for the app's downloads and status report.
 */
public class SocketIoServices {

    private static SocketIoServices instance;

    private final Context context;

    private SocketIoServices(Context context) {
        // Keeps the application context rather than whatever context the first caller passed.
        this.context = context.getApplicationContext();
    }

    public static synchronized SocketIoServices getInstance(Context context) {
        if (instance == null) {
            instance = new SocketIoServices(context);
        }
        return instance;
    }

    /**
     * The id the backend knows the box by: the MAC address used in the handshake.
     */
    public String getMacAddress() {
        return ContextExtensionsKt.getMacAddress(context);
    }

    /**
     * Counts distinct network names in the last scan: the scan result lists one entry per access
     * point, so a network with several access points counts once.
     */
    public Wireless getWirelessInfo(Context context, Wireless wireless) {
        // Uses the context argument, not the stored one; getScanResults returns the last completed
        // scan and does not start a new one.
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Set<String> ssids = new HashSet<>();
        for (ScanResult scanResult : wifiManager.getScanResults()) {
            // isEmpty also skips null SSIDs. For example, entries Home, Home, empty and Guest give
            // 2.
            if (!TextUtils.isEmpty(scanResult.SSID)) {
                ssids.add(scanResult.SSID);
            }
        }
        wireless.setAvailableSsids(ssids.size());
        // Returns the same object that was passed in, changed in place.
        return wireless;
    }
}
