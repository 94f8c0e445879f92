/*
 * Gathers facts about the box, each method standing alone and reading a single source. Failures
 * reading /proc, /sys or getprop are caught and turned into "" rather than thrown. getSystemProp
 * is the exception: it passes its IOException up, and getSerialNumber handles it.
 */
package com.brimevia.services.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.brimevia.services.newapiretrofit.models.Apps;
import com.brimevia.services.newapiretrofit.models.Memory;
import com.brimevia.services.newapiretrofit.models.Storage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Device facts of the box read from /proc, /sys, getprop, Build, Settings and MediaDrm.
 */
public class Utils {

    private static final String TAG = "ServicesUtils";

    private static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

    /** Amlogic HDMI TX node: "14", "22" or "off". */
    private static final String HDCP_MODE = "/sys/class/amhdmitx/amhdmitx0/hdcp_mode";

    /**
     * ro.serialno through getprop; Build.getSerial() when that is empty or cannot run.
     */
    public static String getSerialNumber(Context context) {
        try {
            // An unset property comes back as "" and counts as a miss, just as a failed exec does.
            String serial = getSystemProp("ro.serialno");
            if (!serial.isEmpty()) {
                return serial;
            }
        } catch (IOException e) {
            Log.e(TAG, "getprop ro.serialno: " + e.getMessage());
        }
        try {
            // Build.getSerial throws SecurityException when the app lacks the permission it
            // requires; that case returns Build.UNKNOWN.
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    /**
     * The kernel release from /proc/version ("Linux version 4.9.113 (...) ..." gives "4.9.113").
     */
    public static String getKernelVersion() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/version"))) {
            // Takes the third space-separated word of the first line, after "Linux" and "version".
            return reader.readLine().split(" ")[2];
        } catch (IOException e) {
            Log.e(TAG, "getKernelVersion: " + e.getMessage());
            return "";
        }
    }

    /**
     * Runs `getprop key`; "" when the property is unset.
     */
    public static String getSystemProp(String key) throws IOException {
        // Passing an array runs getprop directly, without a shell, so the key arrives as one
        // argument; only the first output line is read.
        Process process = Runtime.getRuntime().exec(new String[]{"getprop", key});
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        }
    }

    public static Storage getExternalStorage3() {
        // StatFs reports bytes for the volume that holds the primary external storage directory.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        Storage storage = new Storage();
        storage.setTotal(statFs.getTotalBytes());
        storage.setAvailable(statFs.getAvailableBytes());
        return storage;
    }

    public static Memory getMemoryInfo4(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the object passed in; totalMem and availMem are in bytes.
        activityManager.getMemoryInfo(memoryInfo);
        Memory memory = new Memory();
        memory.setTotal(memoryInfo.totalMem);
        memory.setAvailable(memoryInfo.availMem);
        return memory;
    }

    public static boolean isPlayReadySupported() {
        return MediaDrm.isCryptoSchemeSupported(PLAYREADY_UUID);
    }

    /**
     * True when Widevine is present at the given security level ("L1" or "L3").
     */
    public static boolean isWidevineSupported(String level) {
        // Checking isCryptoSchemeSupported first avoids constructing a MediaDrm for a missing
        // scheme. The catch still covers the constructor failing.
        if (!MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID)) {
            return false;
        }
        // try-with-resources closes the MediaDrm right after its single property read, releasing
        // its native resources.
        try (MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID)) {
            // The securityLevel property is compared exactly, so a lowercase "l1" never matches.
            return level.equals(mediaDrm.getPropertyString("securityLevel"));
        } catch (UnsupportedSchemeException e) {
            return false;
        }
    }

    public static boolean isDeveloperModeEnabled(Context context) {
        // A setting never written reads as the default 0, so this check and isDebugEnabled answer
        // false on a fresh device; only exactly 1 counts as on.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    public static boolean isDebugEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * The HDCP mode of the HDMI output; "" where the node is absent.
     */
    public static String getHdcpInfo() {
        try (BufferedReader reader = new BufferedReader(new FileReader(HDCP_MODE))) {
            String mode = reader.readLine();
            // An empty node gives null from readLine, and a missing node gives an IOException;
            // both end as "".
            return mode == null ? "" : mode.trim();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Package names of the apps installed beside the system image.
     */
    public static Apps getApplicationsInfo(Context context) {
        List<String> installed = new ArrayList<>();
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            // FLAG_SYSTEM stays set on system apps that received updates, so those are left out
            // too. Entries without applicationInfo are skipped.
            if (packageInfo.applicationInfo != null
                    && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                installed.add(packageInfo.packageName);
            }
        }
        Apps apps = new Apps();
        apps.setInstalledApps(installed);
        return apps;
    }
}
