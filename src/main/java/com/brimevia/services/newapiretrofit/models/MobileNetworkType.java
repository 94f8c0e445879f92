/*
 * Reduces the many TelephonyManager data network codes to five generations, with UNKNOWN for
 * anything not listed.
 */
package com.brimevia.services.newapiretrofit.models;

import android.telephony.TelephonyManager;

/**
 * Generation of the current mobile data network.
 */
public enum MobileNetworkType {
    UNKNOWN, NETWORK_2G, NETWORK_3G, NETWORK_4G, NETWORK_5G;

    public static MobileNetworkType fromTelephonyManager(TelephonyManager telephonyManager) {
        // Cases fall through in groups, so each listed code reaches the return at the end of its
        // group. A SecurityException or other failure from getDataNetworkType is not caught here
        // and reaches the caller.
        switch (telephonyManager.getDataNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, mobile data carried over Wi-Fi, is grouped with LTE as 4G rather than treated
            // as unknown.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                // NETWORK_TYPE_UNKNOWN and every code not listed above land here, so the method
                // never returns null.
                return UNKNOWN;
        }
    }
}
