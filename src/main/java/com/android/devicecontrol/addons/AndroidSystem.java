package com.android.devicecontrol.addons;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import com.android.devicecontrol.receivers.DisplayStatusReceiver;
import com.android.devicecontrol.receivers.RebootReceiver;
import com.android.devicecontrol.utils.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.apache.commons.io.IOUtils;

/**
 * The box's system: device binaries, volume, display state and reboot. It owns the receivers of
 * screen on/off (which re-checks the lock status) and of reboot requests.
 */
public class AndroidSystem extends Addon {

  private static final String TAG = "AndroidSystemAddon";

  private AudioManager audioManager;
  private PowerManager powerManager;
  private DisplayStatusReceiver displayStatusReceiver;
  private RebootReceiver rebootReceiver;

  @Override public Addon init(Context context) {
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    displayStatusReceiver = (DisplayStatusReceiver) new DisplayStatusReceiver().register();
    rebootReceiver = (RebootReceiver) new RebootReceiver(recovery -> {
      reboot(recovery);
      return Unit.INSTANCE;
    }).register();
    return this;
  }

  @Override public void destroy() {
    displayStatusReceiver.unregister();
    displayStatusReceiver = null;
    rebootReceiver.unregister();
    rebootReceiver = null;
  }

  public void setCheckLockStatusFunc(Function0<Unit> checkLockStatusFunc) {
    displayStatusReceiver.setCheckLockStatusFunc(checkLockStatusFunc);
  }

  /**
   * Runs the command, split on whitespace and without a shell, and returns its output lines.
   */
  public static List<String> executeSystemCommand(String command) {
    List<String> lines = new ArrayList<>();
    execute(lines, command.trim().split("\\s+"));
    return lines;
  }

  /**
   * Runs the command's words without a shell and adds its stdout, then its stderr, lines to
   * output. Returns the exit code, or -1 when the command cannot run.
   */
  public static int execute(List<String> output, String... command) {
    try {
      Process process = Runtime.getRuntime().exec(command);
      output.addAll(IOUtils.readLines(process.getInputStream(), StandardCharsets.UTF_8));
      output.addAll(IOUtils.readLines(process.getErrorStream(), StandardCharsets.UTF_8));
      return process.waitFor();
    } catch (IOException | InterruptedException e) {
      Log.e(TAG, "Cannot run " + String.join(" ", command) + ": " + e);
      return -1;
    }
  }

  public int getCurrentVolume() {
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  public int getMaxVolume() {
    return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  /**
   * Sets the media volume index, 0 to getMaxVolume(); true when the stream holds it afterwards.
   */
  public boolean setVolume(int volume) {
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    return getCurrentVolume() == volume;
  }

  public boolean isDisplayOn() {
    return powerManager.isInteractive();
  }

  public void reboot(boolean recovery) {
    Log.i(TAG, "Rebooting" + (recovery ? " into recovery" : ""));
    powerManager.reboot(recovery ? "recovery" : null);
  }
}
