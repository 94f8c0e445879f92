/*
 * Runs the lock activity under Robolectric with the locked preference set and the stub backend
 * answering. It checks that the screen keeps itself in front, ignores back, closes once unlocked,
 * and that refresh and the PIN dialog both end in an unlock. setUp saves "sys.deviceLocked" before
 * building the activity, so the screen starts out locked. dialog() waits for the fragment tagged
 * "TAG" that refresh shows when the backend still reports the box locked. The shadow application
 * collects the broadcasts, activities and services the screen sends.
 */
package com.android.devicecontrol.ui;

import static com.android.devicecontrol.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.ui.lockScreen.DeviceLockedActivity;
import com.android.devicecontrol.ui.settings.DeviceInfoSettingsActivity;
import com.android.devicecontrol.utils.CodePinGenerator;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.works.Works;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;

/** The lock screen: status, pairing code, PIN unlock, Wi-Fi settings and device info while the box is locked. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final DeviceControl app = DeviceControl.getInstance();
    /**
     * The controller is kept so each test can drive the lifecycle (pause, resume, stop) of the
     * same activity.
     */
    private ActivityController<DeviceLockedActivity> screen;

    @Before
    public void setUp() throws Exception {
        Works.init(app);
        Backend.start();
        Works.handshake();
        // Saved before setup(), so the activity sees the box as locked from its first create.
        Preferences.saveBooleanPreference("sys.deviceLocked", true);
        screen = Robolectric.buildActivity(DeviceLockedActivity.class, DeviceLockedActivity.newIntent(app)).setup();
    }

    @After
    public void tearDown() {
        Backend.stop();
        Works.close();
    }

    private void click(int button) {
        screen.get().findViewById(button).performClick();
    }

    /** The dialog DialogHelpFragment shows, once shown. */
    private View dialog() throws InterruptedException {
        // The fragment only arrives once the backend has answered the refresh, so this polls until
        // it is there.
        Works.await(() -> screen.get().getSupportFragmentManager().findFragmentByTag("TAG") != null);
        return ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("TAG")).getDialog()
                .findViewById(R.id.title).getRootView();
    }

    @Test
    public void staysUpWhileLockedIgnoringBackAndShowsTheNetworkStatus() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fires onAvailable on every registered network callback; idling then runs the status
        // update that the callbacks post to the main thread.
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onAvailable(manager.getActiveNetwork()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Network status: Online", text(screen.get().getWindow().getDecorView(), R.id.network_status));
        // dispatchKeyEvent returning true means the back key was consumed, and isFinishing staying
        // false shows it did not close the screen.
        assertTrue(screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.get().isFinishing());
        assertTrue("the screen saver stops", shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.android.devicecontrol.action.STOP_DREAMING".equals(intent.getAction())));
    }

    @Test
    public void closesOnceTheBoxIsNoLongerLocked() {
        // Clearing the flag and then cycling pause and resume makes the screen read the preference
        // again on resume, and it must finish.
        Preferences.saveBooleanPreference("sys.deviceLocked", false);
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void wifiSettingsStayInFrontWhileShownAndTheLockScreenComesBackWhenTheyAreLeft() {
        // The settings screen opens in the lock screen's task, which is then in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Listing a running task with the lock screen's task id makes it look as if the screen's
        // own task, now holding the settings, is in front.
        task.taskId = screen.get().getTaskId();
        ShadowActivityManager activities = shadowOf(app.getSystemService(ActivityManager.class));
        activities.setTasks(List.of(task));
        click(R.id.btNetworkSettings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // While that task is listed, even 10 seconds of idling must not restart the lock screen.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Back from the settings screen.
        activities.setTasks(List.of());
        // Once the task list is empty, 2 seconds are enough for the screen to start itself again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(DeviceLockedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPauseForAnyOtherScreenBringsTheLockScreenBack() {
        // A pause with no settings task listed counts as another screen covering it, so the lock
        // screen is started again.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceLockedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceInfoOpensTheDeviceInfoScreen() {
        click(R.id.btInfo);
        assertEquals(DeviceInfoSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshUnlocksWhenTheBackendSaysTheBoxIsUnlocked() throws Exception {
        // The stub's default lock data does not report the box locked, so refresh ends in the
        // UNLOCK_DEVICE broadcast.
        click(R.id.btRefresh);
        Works.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.android.devicecontrol.action.UNLOCK_DEVICE".equals(intent.getAction())));

        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.android.devicecontrol.action.UNLOCK_DEVICE".equals(intent.getAction())));
    }

    @Test
    public void stillLockedAsksForThePinOfTheShownCodeAndUnlocksWithIt() throws Exception {
        // Overrides the backend's lock answer so refresh finds the box still locked and opens the
        // PIN dialog.
        Backend.setData("lock", "{\"isLocked\": true}");
        click(R.id.btRefresh);
        View dialog = dialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lock_options).getVisibility());
        EditText pin = dialog.findViewById(R.id.edT);

        // A value that is not the PIN for the shown code must be rejected in txError without
        // starting anything.
        pin.setText("000000x");
        dialog.findViewById(R.id.btUnlock).performClick();
        assertEquals("Invalid PIN", text(dialog, R.id.txError));

        // pinFor is called through reflection with the code read from subTitle22, so the PIN
        // always matches what the dialog shows.
        pin.setText(ReflectionHelpers.<String>callStaticMethod(CodePinGenerator.class, "pinFor",
                ClassParameter.from(String.class, text(dialog, R.id.subTitle22))));
        dialog.findViewById(R.id.btUnlock).performClick();
        Intent unlock = shadowOf(app).getNextStartedService();
        assertEquals(RemoteAssistanceService.class.getName(), unlock.getComponent().getClassName());
        // The default passed is true, so a missing extra fails as well; the unlock must send it
        // explicitly as false.
        assertFalse(unlock.getBooleanExtra("EXTRA_LOCK_UNLOCK", true));
    }
}
