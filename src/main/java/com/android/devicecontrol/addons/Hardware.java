package com.android.devicecontrol.addons;

import android.content.Context;

import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.hardware.IHardwareDevice;

/**
 * The box's display and front-panel controls over HardwareDeviceImpl, which throws on any Android
 * level but R.
 */
public class Hardware extends Addon {

  private final IHardwareDevice hardwareDevice;

  public Hardware(Context context) {
    hardwareDevice = new HardwareDeviceImpl(context);
  }

  @Override public Addon init(Context context) {
    isInit = true;
    return this;
  }

  @Override public void destroy() {
    isInit = false;
  }

  public String getCurrentResolution() {
    return hardwareDevice.getCurrentResolution();
  }

  public void setResolution(String resolution) {
    hardwareDevice.setResolution(resolution);
  }

  public boolean isHdmiCablePlugged() {
    return hardwareDevice.isHdmiCablePlugged();
  }

  public boolean isHdmiCecOn() {
    return hardwareDevice.getHdmiCecStatus();
  }

  public void controlHdmiCec(boolean on, boolean oneKeyPlay, boolean oneKeyPowerOff,
      boolean autoLanguage) {
    hardwareDevice.controlHdmiCec(on, oneKeyPlay, oneKeyPowerOff, autoLanguage);
  }

  public void setBoxLockedStatus(int status) {
    hardwareDevice.setBoxLockedStatus(status);
  }
}
