package com.android.devicecontrol.hardware;

/**
 * The box's hardware controls: lock status, HDMI, resolution, CEC and power LED.
 */
public interface IHardwareDevice {

  int getBoxLockedStatus();

  void setBoxLockedStatus(int status);

  boolean isHdmiCablePlugged();

  void setDefaultResolution();

  String getCurrentResolution();

  void setResolution(String resolution);

  boolean getHdmiCecStatus();

  void controlHdmiCec(boolean on, boolean oneKeyPlay, boolean oneKeyPowerOff, boolean autoLanguage);

  void controlPowerLed(boolean isOn);
}
