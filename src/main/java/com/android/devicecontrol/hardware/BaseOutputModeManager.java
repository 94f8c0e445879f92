/*
 * Implements the HDMI CEC, EDID and power LED parts of IDroidlogic and leaves the resolution and
 * colorspace methods to subclasses. CEC state lives in Settings.Global integer keys, one master
 * key plus three feature keys. EDID fields are taken from a text file of "Label: value" lines. The
 * LED state is written as "1" or "0" to a device file. The EDID and LED files come from protected
 * getters, so a subclass can point them at other nodes.
 */
package com.android.devicecontrol.hardware;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Base implementation of {@link IDroidlogic}
 */
@SuppressWarnings("unused")
public abstract class BaseOutputModeManager implements IDroidlogic {

  private static final String TAG = "BaseOutputModeManager";

  private static final File EDID_PATH =
      new File("/sys/class/amhdmitx/amhdmitx0/edid");

  private static final File POWER_LED_PATH = 
      new File("/sys/devices/aml_pm/led_test");

  private static final String HDMI_CEC_STATUS = "hdmi_control_enabled";

  protected final Context mContext;

  public BaseOutputModeManager(Context context) {
    mContext = context;
  }

  @Override
  public boolean getHdmiCecStatus() {
    ContentResolver contentResolver = mContext.getContentResolver();
    // A missing setting counts as 0, so CEC reads as off until the master key has been stored as
    // 1.
    return Settings.Global.getInt(contentResolver, HDMI_CEC_STATUS, 0) == 1;
  }

  @Override
  public void controlHdmiCec(boolean on, boolean oneKeyPlay, boolean oneKeyPowerOff, boolean autoLanguage) {
    ContentResolver contentResolver = mContext.getContentResolver();
    if (on) {
      Log.d(TAG, "Turning CEC ON");
      // The three feature flags are stored before the master flag, in both branches.
      Settings.Global.putInt(contentResolver,
          "hdmi_control_one_touch_play_enabled",
          oneKeyPlay ? 1 : 0);
      Settings.Global.putInt(contentResolver,
          "hdmi_control_auto_device_off_enabled",
          oneKeyPowerOff ? 1 : 0);
      Settings.Global.putInt(contentResolver,
          "hdmi_control_auto_change_language_enabled",
          autoLanguage ? 1 : 0);
      Settings.Global.putInt(contentResolver, HDMI_CEC_STATUS, 1);
    } else {
      Log.d(TAG, "Turning CEC OFF");
      // Turning CEC off ignores the three feature arguments and clears every feature flag.
      Settings.Global.putInt(contentResolver,
          "hdmi_control_one_touch_play_enabled", 0);
      Settings.Global.putInt(contentResolver,
          "hdmi_control_auto_device_off_enabled", 0);
      Settings.Global.putInt(contentResolver,
          "hdmi_control_auto_change_language_enabled", 0);
      Settings.Global.putInt(contentResolver, HDMI_CEC_STATUS, 0);
    }
  }

  protected File getEdidPath() {
    return EDID_PATH;
  }

  /**
   * The file is read again on every call; when the read fails, the empty list is returned and the
   * error is only logged.
   */
  private List<String> getEdid() {
    List<String> lines = new ArrayList<>();
    try {
      lines = FileUtils.readLines(getEdidPath(), "UTF-8");
    } catch (IOException e) {
      Log.d(TAG, "Cannot read EDID", e);
    }
    return lines;
  }

  /**
   * Returns the rest of the first non-empty line that starts with the prefix, e.g. "Rx Brand Name:
   * Acme" with prefix "Rx Brand Name: " gives "Acme"; returns null when nothing matches or the
   * file can't be read.
   */
  protected String parseEdid(String entryToParse) {
    List<String> edid = getEdid();
    if (edid != null && !edid.isEmpty()) {
      for (String s : edid) {
        if (!TextUtils.isEmpty(s) && s.startsWith(entryToParse)) {
          return s.replace(entryToParse, "");
        }
      }
    }
    return null;
  }

  @Override
  public String getEdidManufacturerName() {
    return parseEdid("Rx Brand Name: ");
  }

  @Override
  public String getEdidProductName() {
    return parseEdid("Rx Product Name: ");
  }

  @Override
  public String getEdidManufactureWeek() {
    return parseEdid("Manufacture Week: ");
  }

  @Override
  public String getEdidManufactureYear() {
    return parseEdid("Manufacture Year: ");
  }

  @Override
  public String getEdidProductCode() {
    return null; // Not implemented
  }

  @Override
  public String getEdidSerialNumber() {
    return null; // Not implemented
  }

  protected File getPowerLedPath() {
    return POWER_LED_PATH;
  }

  @Override
  public void controlPowerLed(boolean isOn) {
    try {
      // A failed write is only logged, so callers get no sign that the LED state did not change.
      FileUtils.writeStringToFile(getPowerLedPath(), isOn ? "1" : "0", "UTF-8");
    } catch (IOException e) {
      Log.d(TAG, "Cannot write LED status", e);
    }
  }

}
