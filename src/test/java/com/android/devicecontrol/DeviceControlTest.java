package com.android.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    @Test
    public void applicationComesUpFromTheManifestWithItsOwnResources() {
        DeviceControl app = (DeviceControl) RuntimeEnvironment.getApplication();
        assertSame(app, DeviceControl.getInstance());
        assertEquals("http://127.0.0.1:8765/", app.getString(com.brimevia.services.R.string.box_services_url2));
        assertEquals(6, app.getResources().getStringArray(R.array.help_screen_titles).length);
        assertSame(app, KoinJavaComponent.get(Context.class));
    }
}
