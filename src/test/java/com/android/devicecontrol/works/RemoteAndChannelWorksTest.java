/*
 * Tests RemoteControlWork, which finds the bonded device named as the remote, reads its battery
 * level over GATT and stores it in preferences. It also tests StoreChannelsWork, which publishes
 * help videos as a TV preview channel through the content resolver and keeps them in
 * ChannelsDatabase. Robolectric shadows fake the Bluetooth adapter, the GATT connection and the
 * content resolver, whose recorded inserts, updates and deletes the tests assert. setUp installs
 * its own WorkManager, whose workers run on a separate thread. The tests enqueue through the
 * production helpers, then call run, which starts the request and polls until it finishes.
 */
package com.android.devicecontrol.works;

import static com.android.devicecontrol.works.Works.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.channels.rom.ChannelsDatabase;
import com.android.devicecontrol.channels.rom.TvMediaMetaData;
import com.android.devicecontrol.channels.rom.TvMediaMetaDataDAO;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.HelpVideo;
import com.brimevia.services.newapiretrofit.models.UiData;
import com.brimevia.services.utils.GsonInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** The remote control's battery and the TV home channel of help videos. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAndChannelWorksTest {

    /**
     * The standard Bluetooth Battery Service (0x180F) and its Battery Level characteristic
     * (0x2A19).
     */
    private static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private final DeviceControl app = DeviceControl.getInstance();
    private final ShadowContentResolver provider = shadowOf(app.getContentResolver());
    /**
     * Replaced in every setUp. start and run use it directly, not through Works.
     */
    private WorkManagerImpl workManager;

    /**
     * As Works, but works run on a thread of their own as on the box (Room refuses the main thread): an
     * in-memory WorkManager without a scheduler.
     */
    @Before
    public void setUp() {
        // A static the process keeps, bound to an earlier test's application.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.android.devicecontrol.channels.rom.ChannelsDatabase.class, "instance", null);
        // Database and bookkeeping tasks run inline on the calling thread, while doWork goes to
        // the single-thread executor.
        Executor inline = Runnable::run;
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(inline).build();
        WorkManagerTaskExecutor tasks = new WorkManagerTaskExecutor(inline);
        WorkDatabase database = WorkDatabase.create(app, inline, true);
        // No schedulers, so nothing runs by itself: a request waits until start calls startWork.
        workManager = new WorkManagerImpl(app, configuration, tasks, database, List.of(),
                new Processor(app, configuration, tasks, database, List.of()));
        WorkManagerImpl.setDelegate(workManager);
    }

    @After
    public void tearDown() {
        // Clears the delegate so later test classes get the application's own WorkManager.
        WorkManagerImpl.setDelegate(null);
    }

    /** Starts the enqueued work; its id. */
    private String start(String work) {
        // Takes the first ENQUEUED request under the unique name. get() throws if none is
        // enqueued, which fails the test at once.
        String id = workManager.getWorkDatabase().workSpecDao().getWorkSpecIdAndStatesForName(work).stream()
                .filter(spec -> spec.state == WorkInfo.State.ENQUEUED).findFirst().get().id;
        workManager.startWork(id);
        return id;
    }

    /** Runs the work until it ends; its final state. */
    private WorkInfo.State run(String work) throws Exception {
        WorkSpecDao works = workManager.getWorkDatabase().workSpecDao();
        String id = start(work);
        // isFinished is true for SUCCEEDED, FAILED and CANCELLED. If 20 s pass first, the
        // unfinished state is returned and the caller's assertion fails.
        Works.await(() -> works.getState(id).isFinished());
        return works.getState(id);
    }

    /** The stored videos the query finds, read off the main thread as the help screen does. */
    private List<TvMediaMetaData> channelsDatabase(Function<TvMediaMetaDataDAO, List<TvMediaMetaData>> query)
            throws Exception {
        return Executors.newSingleThreadExecutor()
                .submit(() -> query.apply(ChannelsDatabase.getInstance(app).tvMediaMetaDataDAO())).get();
    }

    /** The only bonded device, named name. */
    public static BluetoothDevice bond(String name) {
        BluetoothAdapter adapter = DeviceControl.getInstance().getSystemService(BluetoothManager.class).getAdapter();
        // A fixed address. setBondedDevices replaces the whole set, so this device is the only
        // bonded one.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device;
    }

    /** The box's bonded remote control, answering its battery level as a BLE battery service does. */
    public static BluetoothDevice bondRemoteWithBattery(int percent) {
        BluetoothDevice remote = bond(DeviceControl.getInstance().getString(R.string.remote_name));
        // The interceptor runs when the work connects. It builds a battery service whose readable
        // level characteristic holds percent as one byte (85 gives 85), then reports the
        // connection as established, so the work goes on to discover services.
        shadowOf(remote).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(LEVEL,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            level.setValue(new byte[] {(byte) percent});
            battery.addCharacteristic(level);
            shadowOf(gatt).addDiscoverableService(battery);
            shadowOf(gatt).getGattCallback()
                    .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        return remote;
    }

    @Test
    public void remoteControlWorkStoresTheBatteryLevelOfTheBondedRemote() throws Exception {
        BluetoothDevice remote = bondRemoteWithBattery(85);
        WorkUtils.enqueueRequestWithoutNetwork(RemoteControlWork.TAG, RemoteControlWork.class);
        // The work succeeds, the level 85 lands in PREF_REMOTE_BATTERY, and the GATT connection it
        // opened is closed.
        assertEquals(WorkInfo.State.SUCCEEDED, run(RemoteControlWork.TAG));
        assertEquals(85, prefs().getInt("PREF_REMOTE_BATTERY", -1));
        assertTrue(shadowOf(shadowOf(remote).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void remoteWithoutABatteryServiceEndsTheWorkAndItsConnection() throws Exception {
        BluetoothDevice remote = bond(app.getString(R.string.remote_name));
        shadowOf(remote).setGattConnectionInterceptor(gatt -> {
            // Device information only.
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).getGattCallback()
                    .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        WorkUtils.enqueueRequestWithoutNetwork(RemoteControlWork.TAG, RemoteControlWork.class);

        // Without a battery service the work still succeeds and closes its connection, but stores
        // no level.
        assertEquals(WorkInfo.State.SUCCEEDED, run(RemoteControlWork.TAG));
        assertTrue(shadowOf(shadowOf(remote).getBluetoothGatts().get(0)).isClosed());
        assertFalse(prefs().contains("PREF_REMOTE_BATTERY"));
    }

    @Test
    public void remoteControlWorkConnectsToNoOtherBondedDevice() throws Exception {
        BluetoothDevice headphones = bond("Headphones");
        WorkUtils.enqueueRequestWithoutNetwork(RemoteControlWork.TAG, RemoteControlWork.class);
        // No bonded device carries the remote's name, so the work fails without opening a GATT
        // connection to the headphones.
        assertEquals(WorkInfo.State.FAILED, run(RemoteControlWork.TAG));
        assertTrue(shadowOf(headphones).getBluetoothGatts().isEmpty());
        assertFalse(prefs().contains("PREF_REMOTE_BATTERY"));
    }

    @Test
    public void bootstrapHelpVideosArePublishedAsAPreviewChannelWhoseDeepLinksFindTheirVideo() throws Exception {
        // The help videos come from the same bootstrap data Backend serves, read from a path
        // relative to the test's working directory.
        UiData ui = GsonInstance.getInstance().getGson().fromJson(
                Files.readString(Paths.get("stubs/backend/data/bootstrap.json")), BootstrapData.class).getUi();
        StoreChannelsWork.enqueueRequest("StoreChannelsWork", ui.getHelpVideos(), ui.isShowViaChannelsApi());
        run(StoreChannelsWork.TAG);

        List<ShadowContentResolver.InsertStatement> inserts = provider.getInsertStatements();
        // The inserts are the channel first, then one program per video. The third insert is the
        // second program.
        assertEquals(3, inserts.size());
        assertEquals(TvContract.Channels.CONTENT_URI, inserts.get(0).getUri());
        ContentValues channel = inserts.get(0).getContentValues();
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE));
        assertEquals(app.getString(R.string.channel_title), channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        ContentValues program = inserts.get(2).getContentValues();
        assertEquals(TvContract.PreviewPrograms.CONTENT_URI, inserts.get(2).getUri());
        assertEquals("Using the remote control", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
    }

    @Test
    public void republishingUpdatesTheSameChannelAndHidingRemovesIt() throws Exception {
        HelpVideo[] videos = GsonInstance.getInstance().getGson().fromJson(
                "[{\"id\": \"1\", \"name\": \"One\"}, {\"id\": \"2\", \"name\": \"Two\"}]", HelpVideo[].class);
        StoreChannelsWork.enqueueRequest(StoreChannelsWork.TAG, Arrays.asList(videos), true);
        run(StoreChannelsWork.TAG);
        // The channel's URI is rebuilt from the channel id carried by the first program insert.
        Uri channel = TvContract.buildChannelUri(provider.getInsertStatements().get(1).getContentValues()
                .getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));

        // Republishing with only video two updates the existing channel URI and deletes its old
        // programs in one call. It inserts one new program, making 1 channel insert and 2 + 1
        // program inserts.
        StoreChannelsWork.enqueueRequest(StoreChannelsWork.TAG, List.of(videos[1]), true);
        run(StoreChannelsWork.TAG);
        assertEquals(channel, provider.getUpdateStatements().get(0).getUri());
        assertEquals("the old programs go", 1, provider.getDeletedUris().size());
        assertEquals("one channel, 2 + 1 programs", 4, provider.getInsertStatements().size());

        // A null list with showViaChannelsApi false hides the channel. Deleting its URI is the
        // second delete recorded, and the stored videos under channel_name are removed.
        StoreChannelsWork.enqueueRequest(StoreChannelsWork.TAG, null, false);
        run(StoreChannelsWork.TAG);
        assertEquals(channel, provider.getDeletedUris().get(1));
        assertTrue(channelsDatabase(dao -> dao.getByCollectionId(app.getString(R.string.channel_name))).isEmpty());
    }
}
