/*
 * Drives the Help & Support activity under Robolectric against the local stub backend. It checks
 * the rows built from the served bootstrap, what each card opens or sends, and the loading, error
 * and unreachable-server states. Every test relies on setUp's order: works bound to the app,
 * backend started, then the handshake. Screens opens the activity and turns its views into
 * strings. The shadow application queues the activities and services the cards start, and next()
 * and the assertions consume that queue in order.
 */
package com.android.devicecontrol.ui;

import static com.android.devicecontrol.ui.Screens.card;
import static com.android.devicecontrol.ui.Screens.helpAndSupport;
import static com.android.devicecontrol.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.channels.rom.ChannelsDatabase;
import com.android.devicecontrol.channels.rom.TvMediaMetaData;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportActivity;
import com.android.devicecontrol.ui.videosection.MediaMetaData;
import com.android.devicecontrol.ui.videosection.PlayVideoActivity;
import com.android.devicecontrol.works.HelpSyncWork;
import com.android.devicecontrol.works.Works;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.GsonInstance;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Help & Support with the bootstrap the backend serves, its cards' actions, loading and error views. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndSupportTest {

    /**
     * The application singleton; shadowOf(app) records every activity, service and broadcast
     * started through it, which the tests read back afterwards.
     */
    private final DeviceControl app = DeviceControl.getInstance();

    @Before
    public void setUp() throws Exception {
        // Works is bound to the app before Works.handshake runs, and the handshake comes after
        // Backend.start so there is a backend to answer it.
        Works.init(app);
        Backend.start();
        Works.handshake();
    }

    @After
    public void tearDown() {
        // Stopping the backend and closing the works undoes setUp, so each test starts with a
        // fresh backend and a fresh works state.
        Backend.stop();
        Works.close();
    }

    /**
     * Pops the next started activity from the shadow queue and fails unless it targets the given
     * class; each call consumes one intent, and if nothing was started the null intent makes
     * getComponent throw.
     */
    private Intent next(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void showsTheBootstrapRowsWithTheBoxReleaseCycleSelected() throws Exception {
        MainHelpAndSupportActivity activity = helpAndSupport();

        // The first line has no bracketed status because the network status view is hidden on a
        // box online; the star after Release marks the one selected card of the early-access row.
        assertEquals(List.of("Help & Support",
                "CONTACT US: Call us, Email us",
                "EARLY ACCESS PROGRAMS: Alpha, Beta, Release Candidate, Release*",
                "DOCUMENTS: FAQ, User manual",
                "TERMS AND POLICIES: Terms and policies",
                "HELP VIDEOS: Getting started, Using the remote control",
                "MY DEVICE: Status report, App usage report, Device info"), Screens.shown(activity));
        View release = card(activity, "Release");
        assertEquals(View.VISIBLE, release.findViewById(R.id.selected_mark).getVisibility());
        // getCreatedFromResId gives the resource id the card image was inflated from, so the check
        // is against the drawable resource rather than the pixels.
        assertEquals(R.drawable.ic_stable,
                shadowOf(((ImageView) release.findViewById(R.id.card_image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());
        // Opening the screen queues the help sync work; Works.pending looks the request up by its
        // tag, and its initial delay must be exactly 15 minutes in milliseconds.
        assertEquals(TimeUnit.MINUTES.toMillis(15), Works.pending(HelpSyncWork.TAG).initialDelay);
    }

    @Test
    public void showsTheLoadingViewThenTheErrorWhenTheBootstrapNeverComes() throws Exception {
        // The stub is stopped so that the silent socket can take the port the backend's file URLs
        // use.
        Backend.stop();
        // A backend that takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress())) {
            // setup() runs create, start and resume, so the screen has already asked for the
            // bootstrap and is showing its loading view.
            MainHelpAndSupportActivity activity = Robolectric.buildActivity(MainHelpAndSupportActivity.class).setup().get();
            assertEquals(app.getString(R.string.loading_info), text(activity.getWindow().getDecorView(), R.id.loading_message));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_progress).getVisibility());

            // Advances the main-looper clock by 61 seconds, which this test expects to be enough
            // for the screen to give up waiting and replace the loading text with the error
            // message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertNotNull(Screens.find(activity.getWindow().getDecorView(), R.id.loading_message,
                    app.getString(R.string.error_info_message)));
            // Index 0 is the title line, so subList(1, 2) is the first row; without a bootstrap
            // only the Device info card is expected under MY DEVICE.
            assertEquals(List.of("MY DEVICE: Device info"), Screens.shown(activity).subList(1, 2));
        }
    }

    @Test
    public void unreachableServerOffersTheWifiSettings() throws Exception {
        // Nothing listens any more, while Screens.online makes Android report a validated network,
        // so the screen must put the failure down to the server and not to the Wi-Fi.
        Backend.stop();
        Screens.online();
        MainHelpAndSupportActivity activity = Robolectric.buildActivity(MainHelpAndSupportActivity.class).setup().get();
        TextView network = activity.findViewById(R.id.network_status);
        // The status only appears after a background request fails, so the test polls instead of
        // reading it at once.
        Works.await(() -> network.getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.unreachable_server), network.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.device_no_reach), shadowOf(dialog).getMessage().toString());
        // The click posts its handler, and idling the main looper runs it, which starts the Wi-Fi
        // settings activity read on the next line.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void videoCardPlaysItsVideoThenTheNextOfTheRowThenCloses() throws Exception {
        card(helpAndSupport(), "Getting started").performClick();
        Intent intent = next(PlayVideoActivity.class);
        MediaMetaData metaData = intent.getParcelableExtra("EXTRA_META_DATA");
        // The source path joins the backend's host and port with the file name the bootstrap gives
        // for this card.
        assertEquals("http://127.0.0.1:8765/files/getting_started.mp4", metaData.getMediaSourcePath());

        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals("Getting started", text(player.getWindow().getDecorView(), R.id.video_title));
        assertEquals(metaData.getMediaSourcePath(), video.getVideoURIString());
        // Calling the completion listener by hand stands for the video ending; the player then
        // loads the next card of the same row into the same VideoView.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("Using the remote control", text(player.getWindow().getDecorView(), R.id.video_title));
        assertEquals("http://127.0.0.1:8765/files/remote_control.mp4", video.getVideoURIString());
        // Using the remote control is the last card of the row, so this second completion has no
        // next video and the player finishes.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void callCardShowsThePairingCodeAndTheSupportNumberAsQrCode() throws Exception {
        MainHelpAndSupportActivity activity = helpAndSupport();
        card(activity, "Call us").performClick();
        // The call dialog is added asynchronously as a child fragment of the rows fragment under
        // the tag "TAG", hence the wait before reading it.
        Works.await(() -> Screens.rows(activity).getChildFragmentManager().findFragmentByTag("TAG") != null);

        // getRootView climbs from the dialog's title to its whole window, so text() can reach the
        // other ids inside the dialog.
        View dialog = ((DialogFragment) Screens.rows(activity).getChildFragmentManager().findFragmentByTag("TAG"))
                .getDialog().findViewById(R.id.title).getRootView();
        assertEquals("CALL SUPPORT", text(dialog, R.id.title));
        assertEquals("482-913", text(dialog, R.id.subTitle22));
        assertTrue(text(dialog, R.id.subTitle1).contains("+1 800 555 0100"));
        assertNotNull(((ImageView) dialog.findViewById(R.id.qrCode)).getDrawable());
        // lock_options stays hidden in the dialog opened from this card; the lock screen's variant
        // of the dialog shows it.
        assertEquals(View.GONE, dialog.findViewById(R.id.lock_options).getVisibility());
        assertEquals("the socket opens for support", RemoteAssistanceService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void earlyAccessCardSetsTheReleaseCycle() throws Exception {
        MainHelpAndSupportActivity activity = helpAndSupport();
        // Clicking an early-access card posts the choice to the backend, and the row is only
        // redrawn, with the new star, after the request returns.
        card(activity, "Beta").performClick();
        Works.await(() -> Screens.shown(activity).contains("EARLY ACCESS PROGRAMS: Alpha, Beta*, Release Candidate, Release"));

        // Backend.lastBody returns the last body received on that path; choosing Beta must send
        // release cycle 2.
        assertEquals("{\"releaseCycle\":2}", Backend.lastBody("v1/release"));
        // Index 2 is the early-access row: 0 is the title and 1 is CONTACT US.
        assertEquals("EARLY ACCESS PROGRAMS: Alpha, Beta*, Release Candidate, Release", Screens.shown(activity).get(2));
    }

    @Test
    public void deepLinkPlaysTheSavedChannelVideo() throws Exception {
        // The saved id "2" is the last segment of the deep link below, which is how the screen
        // finds this row.
        TvMediaMetaData saved = new TvMediaMetaData();
        saved.id = "2";
        saved.title = "Using the remote control";
        saved.contentUrl = "http://127.0.0.1:8765/files/remote_control.mp4";
        // The row is written on another thread and join() waits for it, so it is stored before the
        // activity starts.
        Thread store = new Thread(() -> ChannelsDatabase.getInstance(app).tvMediaMetaDataDAO().insertAll(saved));
        store.start();
        store.join();

        ActivityController<MainHelpAndSupportActivity> screen = Robolectric.buildActivity(MainHelpAndSupportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol://help/video/2"))).setup();
        // peekNextStartedActivity leaves the intent queued, so next() can still take and check it.
        Works.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        MediaMetaData video = next(PlayVideoActivity.class).getParcelableExtra("EXTRA_META_DATA");
        assertEquals("Using the remote control", video.getMediaTitle());
        assertEquals(saved.contentUrl, video.getMediaSourcePath());
        // The player covers the screen, which stops before the rows come.
        screen.pause().saveInstanceState(new Bundle()).stop();
        // 400 ms lets the posted work run after the screen was stopped with its state saved; the
        // rows must still be added then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull("the help rows come up under the player", Screens.rows(screen.get()));
    }

    @Test
    public void rowsWithoutDeviceDataSelectNoReleaseCycle() throws Exception {
        MainHelpAndSupportActivity activity = helpAndSupport();
        // The stub backend's own bootstrap file, read relative to the working directory, so these
        // are the same rows the backend served.
        BootstrapData bootstrap = GsonInstance.getInstance().getGson().fromJson(
                Files.readString(Paths.get("stubs/backend/data/bootstrap.json")), BootstrapData.class);
        // The rows are rebuilt from the bootstrap with null as the second argument; no
        // early-access card may then carry the star that the first test found on Release.
        activity.showConfigs(bootstrap.getUi(), null, bootstrap.getConfigs().getHelp(), false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("EARLY ACCESS PROGRAMS: Alpha, Beta, Release Candidate, Release", Screens.shown(activity).get(2));
    }
}
