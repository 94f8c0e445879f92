/*
 * Checks the Hardware add-on on a Robolectric box that lacks the device's /sys nodes. Hot-plug and
 * resolution fall back to their defaults, and the HDMI-CEC switches are read back from three
 * global settings. The test also checks that the CPU load average is formatted as three
 * two-decimal values and that Hardware refuses any SDK other than R. Each test may overwrite
 * SDK_INT, and tearDown restores the value captured when the instance was created.
 */
package com.android.devicecontrol.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.addons.Hardware;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The Hardware add-on over HardwareDeviceImpl and OutputModeManager, on a box without its /sys nodes. */
@RunWith(RobolectricTestRunner.class)
public class HardwareTest {

    private final DeviceControl app = DeviceControl.getInstance();
    /**
     * Captured per test instance before any test changes it, so tearDown can restore the runner's
     * own level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private List<Integer> cecFeatures() {
        List<Integer> features = new ArrayList<>();
        for (String name : new String[] {"hdmi_control_one_touch_play_enabled", "hdmi_control_auto_device_off_enabled",
                "hdmi_control_auto_change_language_enabled"}) {
            // -1 marks a setting that was never written, which separates it from an explicit 0.
            features.add(Settings.Global.getInt(app.getContentResolver(), name, -1));
        }
        return features;
    }

    @Test
    public void hotPlugAndResolutionReadTheirDefaultsAndCecOffClearsEveryFeature() {
        // Hardware's constructor throws on other levels, as the last test shows.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        Hardware hardware = new Hardware(app);

        assertFalse(hardware.isHdmiCablePlugged());
        // Without the sysfs nodes the new mode does not stick, so the default 1080p60hz is still
        // read back.
        hardware.setResolution("2160p60hz");
        assertEquals("1080p60hz", hardware.getCurrentResolution());
        assertFalse(hardware.isHdmiCecOn());

        // With CEC on, the three trailing flags (true, false, true) land as 1, 0, 1 in the order
        // cecFeatures reads the settings.
        hardware.controlHdmiCec(true, true, false, true);
        assertTrue(hardware.isHdmiCecOn());
        assertEquals(List.of(1, 0, 1), cecFeatures());
        // Turning CEC off writes 0 to every feature even though all three flags are true.
        hardware.controlHdmiCec(false, true, true, true);
        assertFalse(hardware.isHdmiCecOn());
        assertEquals(List.of(0, 0, 0), cecFeatures());
    }

    @Test
    public void loadAverageKeepsEveryDigitOfItsThreeValues() {
        // A null argument is accepted here.
        String[] load = Cpu.getLoadAverage(null);

        assertEquals(3, load.length);
        for (String value : load) {
            // Each value needs digits, a dot and exactly two decimals, as in "0.52"; a rounded
            // "0.5" would fail.
            assertTrue(value, value.matches("\\d+\\.\\d\\d"));
        }
    }

    @Test
    public void onlyAndroid11IsSupported() {
        // S (API 31) is one level above R and is rejected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
        assertThrows(IllegalArgumentException.class, () -> new Hardware(app));
    }
}
