package com.android.devicecontrol.hardware;

import android.content.Context;
import android.util.Log;

import com.android.devicecontrol.utils.SystemPreferences;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Amlogic output modes: the display mode is read from and written to the display-mode node, e.g.
 * "1080p60hz" or "2160p60hz".
 */
public class OutputModeManager extends BaseOutputModeManager {

  private static final String TAG = "OutputModeManager";

  private static final File DISPLAY_MODE_PATH = new File("/sys/class/display/mode");

  private static final String DEFAULT_RESOLUTION = "1080p60hz";

  private static final String CHARSET = "UTF-8";

  public OutputModeManager(Context context) {
    super(context);
  }

  @Override
  public void setDefaultResolution() {
    setResolution(DEFAULT_RESOLUTION);
  }

  /**
   * An unreadable node reads as the default resolution.
   */
  @Override
  public String getCurrentResolution() {
    try {
      return FileUtils.readFileToString(DISPLAY_MODE_PATH, CHARSET).trim();
    } catch (IOException e) {
      Log.d(TAG, "Cannot read display mode", e);
    }
    return DEFAULT_RESOLUTION;
  }

  @Override
  public void setResolution(String resolution) {
    try {
      FileUtils.writeStringToFile(DISPLAY_MODE_PATH, resolution, CHARSET);
      Log.i(TAG, "Display mode set to " + resolution);
    } catch (IOException e) {
      Log.d(TAG, "Cannot write display mode " + resolution, e);
    }
  }

  @Override
  public void forceHdmiRgbColorspace(boolean enabled) {
    SystemPreferences.setForceHdmiRgbOutput(enabled);
  }
}
