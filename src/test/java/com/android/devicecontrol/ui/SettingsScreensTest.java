/*
 * Checks the settings and device info activities, either opened through a Help & Support card's
 * intent or built directly, against the stub backend. openFromCard clicks the card, takes the
 * intent it started and builds the activity from that intent, so the screen gets the card's
 * extras. open() then waits for the title, since the content fragment is only added after the data
 * has loaded. icon() compares the connection icons by drawable resource id. setUp and tearDown
 * bring the works and backend up and down the same way as the other screen tests.
 */
package com.android.devicecontrol.ui;

import static com.android.devicecontrol.ui.Screens.text;
import static com.android.devicecontrol.ui.Screens.card;
import static com.android.devicecontrol.ui.Screens.helpAndSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.model.ConnectionInfo;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.ui.presenters.SettingsInfoPresenter;
import com.android.devicecontrol.ui.settings.BoxControlSettingsActivity;
import com.android.devicecontrol.ui.settings.DeviceInfoSettingsActivity;
import com.android.devicecontrol.works.Works;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The settings and device info screens the Help & Support cards open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final DeviceControl app = DeviceControl.getInstance();

    @Before
    public void setUp() throws Exception {
        Works.init(app);
        Backend.start();
        Works.handshake();
    }

    @After
    public void tearDown() {
        Backend.stop();
        Works.close();
    }

    /** The activity the card titled title starts, opened from its intent once its fragment is shown. */
    private <T extends FragmentActivity> T openFromCard(String title, Class<T> activity) throws Exception {
        // helpAndSupport() opens the screen and waits for its rows before the card is selected and
        // clicked.
        card(helpAndSupport(), title).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return open(activity, intent);
    }

    private static <T extends FragmentActivity> T open(Class<T> activity, Intent intent) throws Exception {
        T screen = Robolectric.buildActivity(activity, intent).setup().get();
        // R.id.title only exists once the settings fragment has been added after the load, so its
        // presence signals that the screen is filled in.
        Works.await(() -> screen.findViewById(R.id.title) != null);
        return screen;
    }

    private static int icon(View root, int id) {
        // getCreatedFromResId gives the R.drawable id the image came from, which is what the tests
        // compare.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusCardOpensTheStatusReportSettingAsTheBootstrapAllows() throws Exception {
        View settings = openFromCard("Status report", BoxControlSettingsActivity.class).getWindow().getDecorView();

        assertEquals("STATUS REPORT", text(settings, R.id.title));
        assertEquals(DeviceControl.getInstance().getString(R.string.device_status_subtitle), text(settings, R.id.subtitle));
        assertEquals("Allow sending the device status report", text(settings, R.id.tx_allow));
        // The message names the bootstrap flag that the checked switch is expected to reflect.
        assertTrue("help.allowUserToDisableStatusReport", ((Switch) settings.findViewById(R.id.btSwitch)).isChecked());
    }

    @Test
    public void deviceInfoCardShowsTheBoxAndItsConnectionsFromTheBackend() throws Exception {
        DeviceInfoSettingsActivity info = openFromCard("Device info", DeviceInfoSettingsActivity.class);
        // The connection info arrives asynchronously from the backend, so this waits for
        // "Connected" before reading the other views.
        Works.await(() -> "Connected".equals(text(info.getWindow().getDecorView(), R.id.status_title)));
        View screen = info.getWindow().getDecorView();

        assertEquals("Connected", text(screen, R.id.status_title));
        // Several rows reuse the tx_info id, so the lookup is scoped to each row's container
        // first.
        assertEquals("Release", text(screen.findViewById(R.id.release_info), R.id.tx_info));
        assertEquals("0123456789ABCDEF", text(screen.findViewById(R.id.serial_info), R.id.tx_info));
        assertEquals(R.drawable.comm_green, icon(screen, R.id.icon_backend));
        assertEquals(R.drawable.comm_green, icon(screen, R.id.icon_push));
    }

    @Test
    public void deviceInfoShowsTheServerUnreachableInRed() throws Exception {
        // The backend is stopped while Android reports a validated network, so all three
        // connection icons are expected to turn red.
        Backend.stop();
        Screens.online();
        // A bare intent opens the screen directly, without going through a card.
        DeviceInfoSettingsActivity info = open(DeviceInfoSettingsActivity.class, new Intent());
        Works.await(() -> icon(info.getWindow().getDecorView(), R.id.icon_backend) == R.drawable.comm_red);
        View screen = info.getWindow().getDecorView();

        assertEquals(app.getString(R.string.support_unavailable), text(screen, R.id.status_title));
        for (int id : new int[] {R.id.icon_backend, R.id.icon_socket, R.id.icon_push}) {
            assertEquals(R.drawable.comm_red, icon(screen, id));
        }
    }

    @Test
    public void refreshLoadsTheDeviceInfoAgain() throws Exception {
        Screens.online();
        DeviceInfoSettingsActivity info = open(DeviceInfoSettingsActivity.class, new Intent());
        Works.await(() -> "Connected".equals(text(info.getWindow().getDecorView(), R.id.status_title)));
        // The current fragment is kept so that a reload can be detected by the fragment instance
        // changing.
        Fragment shown = info.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        ListView options = info.findViewById(R.id.lv_options);

        // The first option reloads the info: progress shows at once and hides again once a new
        // fragment replaces the old one.
        options.performItemClick(options.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, info.findViewById(R.id.progress).getVisibility());
        Works.await(() -> info.getSupportFragmentManager().findFragmentById(R.id.settingsFragment) != shown);
        assertEquals(View.GONE, info.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aResultThatComesAfterTheScreenWasLeftIsStillShown() {
        ActivityController<BoxControlSettingsActivity> box = Robolectric.buildActivity(BoxControlSettingsActivity.class);
        ActivityController<DeviceInfoSettingsActivity> info = Robolectric.buildActivity(DeviceInfoSettingsActivity.class);
        // Both screens are set up, then paused, saved and stopped before any result arrives.
        for (ActivityController<?> screen : List.of(box.setup(), info.setup())) {
            screen.pause().saveInstanceState(new Bundle()).stop();
        }

        // As the presenters deliver a load that was still running.
        BootstrapData bootstrap = Repository.getInstance().loadOfflineBootstrap();
        // The loaded results are handed straight to the stopped screens; after idling, their
        // fragments must still be added despite the saved state.
        box.get().showDeviceInfo(bootstrap);
        info.get().showDeviceInfo(bootstrap, new ConnectionInfo(), SettingsInfoPresenter.OFFLINE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.get().getSupportFragmentManager().findFragmentById(R.id.settingsFragment).isAdded());
        assertTrue(info.get().getSupportFragmentManager().findFragmentById(R.id.settingsFragment).isAdded());
    }

    @Test
    public void moreInfoShowsTheBoxSecurityFlagsUntilBack() throws Exception {
        DeviceInfoSettingsActivity info = open(DeviceInfoSettingsActivity.class, new Intent());
        ListView extra = info.findViewById(R.id.lv_extraInfo);
        // The first extra-info item adds the "mInfo" fragment; idling lets the transaction run
        // before the fragment is read.
        extra.performItemClick(extra.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        View more = info.getSupportFragmentManager().findFragmentByTag("mInfo").getView();
        assertEquals("Disabled", text(more.findViewById(R.id.build_dev_mode), R.id.tx_info));
        assertEquals("Disabled", text(more.findViewById(R.id.build_usb_enabled), R.id.tx_info));
        assertEquals("Locked", text(more.findViewById(R.id.build_bootloader), R.id.tx_info));
        assertEquals("Disabled", text(more.findViewById(R.id.build_rooted), R.id.tx_info));
        // Back pops the "mInfo" fragment, so after idling the tag no longer resolves.
        info.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(info.getSupportFragmentManager().findFragmentByTag("mInfo"));
    }
}
