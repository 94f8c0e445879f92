/*
 * Single hardware facade for the box. The constructor picks the IDroidlogic implementation from
 * the Android version, and the resolution, CEC and power LED calls are forwarded to it. The locked
 * flag is kept in Preferences. HDMI hotplug state is read from a sysfs node. Tuner modes are
 * decoded from the nimtype bit field, checked against the DVB frontend devices in /dev. A static
 * block chooses the key device nodes once, when the class loads.
 */
package com.android.devicecontrol.hardware;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.devicecontrol.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Single entry point hardware specific implementations
 */
public class HardwareDeviceImpl implements IHardwareDevice {

  private static final String TAG = "AmlogicHardwareDevice";
  /**
   * Preference key under which the box locked status is stored.
   */
  private static final String KEY_NAME = "locked";

  private static final File TUNER_TYPE_PATH = new File("/sys/class/stb/nimtype");
  private static final File HDMI_HOTPLUG_PATH =
      new File("/sys/class/amhdmitx/amhdmitx0/hpd_state");

  private static final File CPU_TEMPERATURE_PATH =
      new File("/sys/class/thermal/thermal_zone0/temp");

  private static final File MPI_VENDOR_PATH = new File("/sys/devices/aml_pm/mpi_vendor");

  private static final boolean USES_AML_KEYS;
  private static final File KEY_NAME_PATH;
  private static final File KEY_READ_PATH;
  private static final File KEY_WRITE_PATH;

  static {
    // The aml_keys set of nodes is used when its directory exists; otherwise the unifykeys nodes
    // are used. The choice is fixed for the life of the process.
    USES_AML_KEYS = new File("/sys/class/aml_keys/aml_keys").exists();
    KEY_NAME_PATH = USES_AML_KEYS ? new File("/sys/class/aml_keys/aml_keys/key_name")
        : new File("/sys/class/unifykeys/name");
    KEY_READ_PATH = USES_AML_KEYS ? new File("/sys/class/aml_keys/aml_keys/key_read")
        : new File("/sys/class/unifykeys/read");
    KEY_WRITE_PATH = USES_AML_KEYS ? new File("/sys/class/aml_keys/aml_keys/key_write")
        : new File("/sys/class/unifykeys/write");
  }

  // Tuner index
  private static final int TUNER_ONE = 0;
  private static final int TUNER_TWO = 1;

  // No tuner installed
  private static final int NO_TUNER = 0;

  // Tuner modes
  private static final int MODE_QPSK = 0; // satellite
  private static final int MODE_QAM = 1;
  private static final int MODE_OFDM = 2;
  private static final int MODE_ATSC = 3; // ATSC
  private static final int MODE_ANALOG = 4;
  private static final int MODE_DTMB = 5;
  private static final int MODE_ISDBT = 6;

  // Bit fields of the nimtype value
  private static final int TUNER_1_BIT_POSTION = 0x0;
  private static final int TUNER_1_BIT_MASK = 0xff;

  private static final int TUNER_2_BIT_POSTION = 0x8;
  /**
   * Tuner two uses the second byte, which is masked and then shifted down by eight bits to line up
   * with the kernel mode bits.
   */
  private static final int TUNER_2_BIT_MASK = 0xff00;
  
  private static final int KERNEL_MODE_QPSK = 0x1;
  private static final int KERNEL_MODE_QAM = 0x2;
  private static final int KERNEL_MODE_OFDM = 0x4;
  private static final int KERNEL_MODE_ATSC = 0x8;
  private static final int KERNEL_MODE_ANALOG = 0x10;
  private static final int KERNEL_MODE_DTMB = 0x20;
  private static final int KERNEL_MODE_ISDBT = 0x40;

  private static final String CHARSET = "UTF-8";

  // NimType File is formated as:
  //
  // (bits 0-7 tuner 0, bits 8-15 tuner 1) 0 = none
  // qpsk = 0x1;
  // qam = 0x2;
  // ofdm = 0x4;
  // atsc = 0x8;
  // analog = 0x10;
  // dtmb = 0x20;
  // ISDBT = 0x40;

  private static final int TUNER_TYPE_DVB_S = 0x1;
  private static final int TUNER_TYPE_DVB_T_C = 0x2;
  private static final int TUNER_TYPE_ATSC = 0x3;
  private static final int TUNER_TYPE_ISDB = 0x4;

  private IDroidlogic mDroidlogic;

  public HardwareDeviceImpl(Context context) {
    if (Build.BOARD.equals("n200C") || Build.BOARD.equals("m201")) {
      // The board check has no effect; every board goes on to the version check
    }
    // Only API level 30 is accepted; on any other version the constructor throws, so no instance
    // can be created.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
      mDroidlogic = new OutputModeManager(context);
    } else {
      throw new IllegalArgumentException("This Android version is not supported");
    }
  }

  @Override
  public int getBoxLockedStatus() {
    // Returns 0 when no status has been saved yet.
    return Preferences.getIntPreference(KEY_NAME, 0);
  }

  @Override
  public void setBoxLockedStatus(int status) {
    Preferences.saveIntPreference(KEY_NAME, status);
    Log.i(TAG, "Box locked status set to: " + status);
  }

  @Override
  public boolean isHdmiCablePlugged() {
    boolean plugged = false;
    try {
      // Only a readable node with trimmed content "1" reports plugged; a missing node, any other
      // content or a read failure gives false.
      if (HDMI_HOTPLUG_PATH.exists() && HDMI_HOTPLUG_PATH.canRead()) {
        final String hdmiHotplugValue =
            FileUtils.readFileToString(HDMI_HOTPLUG_PATH, CHARSET).trim();
        if (hdmiHotplugValue.equals("1")) {
          plugged = true;
        }
      }
    } catch (IOException e) {
      // Unreadable state is reported as unplugged
    }

    return plugged;
  }

  @Override
  public void setDefaultResolution() {
    mDroidlogic.setDefaultResolution();
  }

  @Override
  public String getCurrentResolution() {
    return mDroidlogic.getCurrentResolution();
  }

  @Override
  public void setResolution(String resolution) {
    mDroidlogic.setResolution(resolution);
  }

  @Override
  public boolean getHdmiCecStatus() {
    return mDroidlogic.getHdmiCecStatus();
  }

  @Override
  public void controlHdmiCec(boolean on, boolean oneKeyPlay, boolean oneKeyPowerOff, boolean autoLanguage) {
    mDroidlogic.controlHdmiCec(on, oneKeyPlay, oneKeyPowerOff, autoLanguage);
  }

  @Override
  public void controlPowerLed(boolean isOn) {
    mDroidlogic.controlPowerLed(isOn);
  }

  /**
   * Lists only direct entries of /dev whose names are "dvb0.frontend" plus one character; a null
   * directory filter keeps the search from going into subdirectories. More than one match means
   * two tuners.
   */
  private boolean isDualTuner() {
    Collection<File> dvbFrontends = FileUtils.listFiles(new File("/dev"),
        new WildcardFileFilter("dvb0.frontend?"), null);
    return dvbFrontends.size() > 1;
  }

  private int getNimType() {
    try {
      final String nimType = FileUtils.readFileToString(TUNER_TYPE_PATH, CHARSET).trim();
      // The file content is parsed as a decimal number, so a value of 1026 stands for bit field
      // 0x0402.
      return Integer.valueOf(nimType);
    } catch (IOException e) {
      // Unreadable nimtype means no tuner
    }
    return NO_TUNER;
  }

  /**
   * Returns NO_TUNER early for tuner two on a single-frontend box, and when nimtype is zero or
   * unreadable.
   */
  private int getTunerMode(int tuner) {
    if (tuner == TUNER_TWO && !isDualTuner()) {
      return NO_TUNER; // no two tuners!
    }
    int nimType = getNimType();
    if (nimType == NO_TUNER) {
      return NO_TUNER;
    }
    // With nimType 0x0402, tuner one keeps 0x02 and maps to MODE_QAM, while tuner two gets 0x04
    // and maps to MODE_OFDM.
    if (tuner == TUNER_ONE) {
      nimType = nimType & TUNER_1_BIT_MASK;
    } else if (tuner == TUNER_TWO) {
      nimType = (nimType & TUNER_2_BIT_MASK) >> TUNER_2_BIT_POSTION;
    }

    // When several bits are set, the first check that matches wins, e.g. 0x03 gives MODE_QPSK.
    if ((nimType & KERNEL_MODE_QPSK) != 0) {
      return MODE_QPSK;
    }
    if ((nimType & KERNEL_MODE_QAM) != 0) {
      return MODE_QAM;
    }
    if ((nimType & KERNEL_MODE_OFDM) != 0) {
      return MODE_OFDM;
    }
    if ((nimType & KERNEL_MODE_ATSC) != 0) {
      return MODE_ATSC;
    }
    if ((nimType & KERNEL_MODE_ISDBT) != 0) {
      return MODE_ISDBT;
    }

    return NO_TUNER;
  }
}
