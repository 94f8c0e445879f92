/*
 * Contract for display output control on the box. It covers resolution, HDMI CEC settings, forcing
 * the RGB colorspace, the power LED, and text fields read from the connected display's EDID.
 */
package com.android.devicecontrol.hardware;

public interface IDroidlogic {

  void setDefaultResolution();

  String getCurrentResolution();

  void setResolution(String resolution);

  boolean getHdmiCecStatus();

  void controlHdmiCec(boolean on, boolean oneKeyPlay, boolean oneKeyPowerOff, boolean autoLanguage);

  void forceHdmiRgbColorspace(boolean enabled);

  void controlPowerLed(boolean isOn);

  String getEdidManufacturerName();

  String getEdidProductName();

  String getEdidManufactureWeek();

  String getEdidManufactureYear();

  String getEdidProductCode();

  String getEdidSerialNumber();

}
