/*
 * Static helpers that report processor state with no shared fields. Core count comes from the
 * runtime, and per-core frequencies come from the kernel cpufreq files. Load averages are parsed
 * from the output of the uptime command. Temperature and usage come from
 * HardwarePropertiesManager. The frequency and load methods return null when their source can't be
 * read.
 */
package com.android.devicecontrol.hardware;

import android.content.Context;
import android.os.CpuUsageInfo;
import android.os.HardwarePropertiesManager;

import com.android.devicecontrol.addons.AndroidSystem;
import com.android.devicecontrol.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class Cpu {

  private static final String TAG = "DeviceControlCpu";
  private static final String CMD_CPU_USAGE = "/system/xbin/get_cpu_usage";
  private static final String CPUFREQ_FOLDER = "/sys/devices/system/cpu/cpu%d/cpufreq";
  private static final String CPUFREQ_CUR_FREQ =
      "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq";
  private static final String CPUFREQ_MIN_FREQ =
      "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_min_freq";
  private static final String CPUFREQ_MAX_FREQ =
      "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq";
  private static final File LOAD_AVERAGE = new File("/proc/loadavg");
  private static final File CPU_TEMPERATURE_PATH =
      new File("/sys/class/thermal/thermal_zone0/temp");

  public static int getTotalCount() {
    return Runtime.getRuntime().availableProcessors();
  }

  /**
   * A core counts as online only when its cpufreq directory exists; the index is formatted with
   * Locale.US so the path keeps ASCII digits.
   */
  private static boolean isOnline(int cpuNumber) {
    File cpuFreqFolder = new File(String.format(Locale.US, CPUFREQ_FOLDER, cpuNumber));
    return cpuFreqFolder.exists();
  }

  /**
   * Returns {current, min, max} as trimmed strings in the units the kernel files use, or null if
   * the core is offline or any of the three reads fails.
   */
  public static String[] getCpuInfo(int cpuNumber) {
    if (!isOnline(cpuNumber)) {
      return null;
    }
    try {
      return new String[] {
          FileUtils.readFileToString(new File(String.format(Locale.US, CPUFREQ_CUR_FREQ, cpuNumber)),
              "UTF-8").trim(),
          FileUtils.readFileToString(new File(String.format(Locale.US, CPUFREQ_MIN_FREQ,
              cpuNumber)), "UTF-8").trim(),
          FileUtils.readFileToString(new File(String.format(Locale.US, CPUFREQ_MAX_FREQ,
              cpuNumber)), "UTF-8").trim()
      };
    } catch (IOException e) {
      Log.v(TAG, "Cannot get CPU info for cpu " + cpuNumber, e);
    }
    return null;
  }

  public static String[] getLoadAverage(AndroidSystem androidSystemAccess) {
    String info = "";
    try {
      List<String> lines = AndroidSystem.executeSystemCommand("uptime");
      if (lines.size() > 0) {
        info = lines.get(0);
        // Load averages follow the last ':' in the uptime output
        String value = info.substring(info.lastIndexOf (':') + 1);
        String usage[] = value.split(", ");
        String oneMinute = usage[0].trim();
        String fiveMinutes = usage[1].trim();
        String fifteenMinutes = usage[2].trim();
        return new String[] {
            oneMinute, fiveMinutes, fifteenMinutes
        };
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static int getCpuTemperature(Context context) {
    HardwarePropertiesManager hhm = (HardwarePropertiesManager) context
        	.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE);
    float[] temp = hhm.getDeviceTemperatures(HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
        HardwarePropertiesManager.TEMPERATURE_CURRENT);
    // Only the first CPU temperature is used, and the cast truncates toward zero, e.g. 47.8
    // becomes 47.
    return (int)temp[0];
  }
  public static String getCPUUsage(Context context, AndroidSystem androidSystem) {
  HardwarePropertiesManager hhm = (HardwarePropertiesManager) context
      	.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE);
  CpuUsageInfo[] cpuUsages = hhm.getCpuUsages();
  
  // Only the active-time counter of the first usage entry is reported, as a decimal string.
  return String.valueOf(cpuUsages[0].getActive());
  }
}
