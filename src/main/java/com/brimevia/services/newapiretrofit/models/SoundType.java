/*
 * Translates an AudioDeviceInfo type constant into coarser SoundType buckets. It merges related
 * connectors into one value, such as ARC and eARC, or wired headsets and line outputs.
 */
package com.brimevia.services.newapiretrofit.models;

import android.media.AudioDeviceInfo;

/**
 * Kind of audio output device.
 */
public enum SoundType {
    HDMI, HDMI_ARC, SPDIF, ANALOG, SPEAKER, BLUETOOTH, USB, OTHER;

    /**
     * Every int gets a value: types without a case fall to OTHER, so fromType never returns null
     * and the caller needs no null check.
     */
    public static SoundType fromType(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_HDMI:
                return HDMI;
            case AudioDeviceInfo.TYPE_HDMI_ARC:
            case AudioDeviceInfo.TYPE_HDMI_EARC:
                return HDMI_ARC;
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return SPDIF;
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return ANALOG;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return SPEAKER;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return BLUETOOTH;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return USB;
            default:
                return OTHER;
        }
    }
}
