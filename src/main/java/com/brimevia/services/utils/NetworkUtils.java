/*
 * Answers questions about a named network interface by looking it up through
 * java.net.NetworkInterface, and reads its traffic counters by parsing /proc/net/dev. No method
 * throws: a missing interface or a SocketException gives "", null or false, logged under TAG.
 * isNetworkConnected builds on getLocalIpAddress, while getMobileNetworkType asks
 * ConnectivityManager instead.
 */
package com.brimevia.services.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brimevia.services.model.NetworkStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Facts about the network interfaces of the box (eth0, wlan0, rmnet0).
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * "AA:BB:CC:DD:EE:FF", or "" when the interface is missing or has no hardware address.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            // getByName returns null for an unknown name, such as wlan0 on a box without Wi-Fi.
            // The ternary turns that into the same "" as an interface without a hardware address.
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // Formatting a byte with %X treats it as unsigned, so (byte) -86 prints "AA" and
                // not a signed value. The zero padding makes (byte) 0x0A print "0A".
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (SocketException e) {
            Log.e(TAG, "getMacAddress " + interfaceName + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * The first IPv4 address of the interface, or null when it has none.
     */
    public static String getLocalIpAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface == null) {
                return null;
            }
            // Collections.list copies the enumeration, and the first non-loopback IPv4 address in
            // that order wins. IPv6 addresses are skipped, so an interface holding only IPv6
            // yields null.
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getLocalIpAddress " + interfaceName + ": " + e.getMessage());
        }
        return null;
    }

    public static boolean isNetworkConnected(Context context, String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            // Connected means present, up and holding an IPv4 address. An interface that is up
            // with only IPv6 counts as not connected.
            return networkInterface != null && networkInterface.isUp()
                    && getLocalIpAddress(interfaceName) != null;
        } catch (SocketException e) {
            Log.e(TAG, "isNetworkConnected " + interfaceName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The data network subtype (TelephonyManager.NETWORK_TYPE_*) while mobile data is connected,
     * otherwise 0 (NETWORK_TYPE_UNKNOWN).
     */
    public static int getMobileNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo returns null on a device with no mobile network. The null check maps that
        // to NETWORK_TYPE_UNKNOWN, the same as a disconnected one.
        return mobile != null && mobile.isConnected() ? mobile.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * Parses the interface's line of /proc/net/dev; every counter reads 0 when the line is absent.
     */
    public static NetworkStats getNetworkStats(String interfaceName) {
        NetworkStats stats = new NetworkStats();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"))) {
            // The first header line only names the receive and transmit groups; the column names
            // are on the second.
            reader.readLine();
            // "face |bytes    packets errs ...|bytes    packets errs ..."
            String[] sections = reader.readLine().split("\\|");
            String[] rxKeys = sections[1].trim().split("\\s+");
            String[] txKeys = sections[2].trim().split("\\s+");
            // Every key starts at 0, so an interface absent from the file still returns the full
            // key set with zero counts.
            for (String key : rxKeys) {
                stats.getRxInfo().put(key, 0L);
            }
            for (String key : txKeys) {
                stats.getTxInfo().put(key, 0L);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // The name before the colon is padded with spaces, hence the trim; lines for other
                // interfaces are skipped.
                if (!line.substring(0, colon).trim().equals(interfaceName)) {
                    continue;
                }
                String[] values = line.substring(colon + 1).trim().split("\\s+");
                // Values follow the header order, receive first. With eight receive keys, "eth0:
                // 1000 10 0 0 0 0 0 0 2000 20 ..." sets receive bytes to 1000 and transmit bytes
                // to values[8], which is 2000.
                for (int i = 0; i < rxKeys.length; i++) {
                    stats.getRxInfo().put(rxKeys[i], Long.parseLong(values[i]));
                }
                for (int i = 0; i < txKeys.length; i++) {
                    stats.getTxInfo().put(txKeys[i], Long.parseLong(values[rxKeys.length + i]));
                }
            }
        } catch (IOException e) {
            // A read failure keeps whatever was filled before it, so the caller sees counts,
            // possibly zeros, rather than an error.
            Log.e(TAG, "getNetworkStats " + interfaceName + ": " + e.getMessage());
        }
        return stats;
    }
}
