package com.android.devicecontrol.services

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.widget.Toast
import com.android.devicecontrol.R
import com.android.devicecontrol.addons.Addons
import com.android.devicecontrol.core.Constants
import com.android.devicecontrol.core.extensions.createNotificationChannel
import com.android.devicecontrol.core.extensions.getExtras
import com.android.devicecontrol.model.RemotePushCommand
import com.android.devicecontrol.model.RemoteRequestCommand
import com.android.devicecontrol.receivers.BaseReceiver
import com.android.devicecontrol.receivers.SendStatusReceiver
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason
import com.android.devicecontrol.remoteassistance.model.command.Screencast
import com.android.devicecontrol.repository.Repository
import com.android.devicecontrol.server.IServerConnectionCallback
import com.android.devicecontrol.server.socketio.ISocketIoImpl
import com.android.devicecontrol.ui.dialog.IAlertDialogImpl
import com.android.devicecontrol.utils.Log
import com.android.devicecontrol.utils.StatusUtils
import com.android.devicecontrol.utils.Utils
import com.brimevia.services.newapiretrofit.models.AppData
import com.brimevia.services.utils.PreferenceUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/**
 * The hub of remote assistance and of the device add-ons: it holds the App, Hardware, DeviceLock and AndroidSystem
 * add-ons (which register their own receivers), takes the socket's and push's remote commands and answers each on
 * the socket, opens and closes the socket (for the time window or for good), installs and updates apps, locks and
 * unlocks, and sends the device status when GetStatusInfoService has gathered it.
 */
class RemoteAssistanceService : Service(), IServerConnectionCallback {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "Failed: $e")
    })
    private val mainHandler = Handler(Looper.getMainLooper())
    private val consentMutex = Mutex()
    private val pendingCommands = ArrayList<RemoteRequestCommand>()

    private lateinit var addons: Addons
    private val hardware get() = addons.hardware
    private val deviceLock get() = addons.deviceLock
    private val app get() = addons.app
    private val androidSystem get() = addons.androidSystem
    private lateinit var sendStatusReceiver: BaseReceiver

    private var timeWindowJob: Job? = null
    private var screencastJob: Job? = null

    @Volatile
    private var screencastDeadline = 0L

    /** The user allowed this socket session (asked when the remote assistance is async). */
    @Volatile
    private var sessionAllowed = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
        addons = Addons(this)
        app.setSendDeviceStatusFunc { sendDeviceStatus(null) }
        androidSystem.setCheckLockStatusFunc { checkLockStatus() }
        deviceLock.setGoHomeFunc { androidSystem.goHome() }
        deviceLock.setShowLockToastFunc { message ->
            mainHandler.post { Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show() }
        }
        // An open socket session outlives an unlock.
        deviceLock.setStopServiceFunc { if (!ISocketIoImpl.hasServerConnection()) stopSelf() }
        ISocketIoImpl.setCallback(this)
        ISocketIoImpl.setScreenshotFunc { androidSystem.getScreenshot() }
        sendStatusReceiver = SendStatusReceiver(
            { checkLockStatus() },
            { sendDeviceStatus(null) },
            { remoteActionId -> sendDeviceStatus(remoteActionId) }).register()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand: ${intent?.action}")
        when (intent?.action) {
            ACTION_COMMAND -> onPushCommand(
                intent.getSerializableExtra(EXTRA_COMMAND) as RemotePushCommand,
                intent.getBooleanExtra(EXTRA_TIME_WINDOW, false)
            )
            ACTION_INSTALL_OR_UPDATE, ACTION_SELF_UPDATE ->
                intent.getParcelableArrayListExtra<AppData>(EXTRA_APK_URL)?.let { apps ->
                    scope.launch { app.installOrUpdate(apps) }
                }
            ACTION_CHANGE_LOCK_STATUS -> checkLockStatus()
            ACTION_LOCK_UNLOCK -> lockUnlock(
                intent.getIntExtra(EXTRA_LOCK_REASON, DeviceLockReason.DEFAULT.value),
                intent.getBooleanExtra(EXTRA_LOCK_UNLOCK, false),
                intent.getBooleanExtra(EXTRA_SEND_LOCK_STATUS, false)
            )
            ACTION_SCREENCAST -> onScreencastConsent(intent)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        screencastJob?.cancel()
        sendStatusReceiver.unregister()
        ISocketIoImpl.onDestroy()
        addons.destroy()
        scope.cancel()
        super.onDestroy()
    }

    // region device status and lock

    /**
     * The status GetStatusInfoService gathered, completed here and sent to the backend; with a remote action id,
     * also the answer to that action.
     */
    private fun sendDeviceStatus(remoteActionId: String?) {
        scope.launch {
            try {
                val configs = Repository.getInstance().loadOfflineBootstrap()?.configs
                val status = StatusUtils.preLoadInfoStatus(
                    this@RemoteAssistanceService, hardware.currentResolution(), androidSystem.androidSystem,
                    configs?.remote, configs?.help?.isShareAppInstallsWithStatusReport == true,
                    hardware.isHdmiCablePlugged(), hardware.isHdmiCecOn()
                )
                Utils.appendInfo(status)
                Repository.getInstance().sendStatusInfo(status)
                remoteActionId?.let { ISocketIoImpl.sendResponse(it, statusPayload = status) }
            } catch (e: Exception) {
                Log.e(TAG, "Status not sent: $e")
                remoteActionId?.let {
                    ISocketIoImpl.sendResponse(it, Constants.REMOTE_RESPONSE_CODE_ERROR2, e.toString())
                }
            }
        }
    }

    private fun checkLockStatus() {
        scope.launch { deviceLock.checkLockStatus() }
    }

    private fun lockUnlock(reason: Int, lock: Boolean, updateViaApi: Boolean) {
        scope.launch { deviceLock.lockUnlockDevice(lockReason = reason, lockValue = lock, updateViaApi = updateViaApi) }
    }

    // endregion

    // region socket and commands

    /**
     * Opening and closing come from the app (no action id) or by push; any other pushed command waits for the
     * socket, which it opens, since its answer goes there.
     */
    private fun onPushCommand(command: RemotePushCommand, isTimeWindow: Boolean) {
        Log.i(TAG, "Push command: $command time window: $isTimeWindow")
        val request = RemoteRequestCommand(
            remoteActionId = command.remoteActionId,
            remoteSessionId = command.remoteSessionId,
            remoteActionType = command.actionType
        )
        if (command.actionType == CommandActionType.CloseSocket.value) {
            scope.launch { execute(request) }
            return
        }
        if (command.remoteActionId != null) {
            synchronized(pendingCommands) { pendingCommands.add(request) }
        }
        openSocket(isTimeWindow)
    }

    /**
     * A time window closes the socket after SOCKET_TIME_WINDOW_MINUTES unless PREF_KEEP_OPEN is set by then;
     * without one the socket stays open.
     */
    private fun openSocket(isTimeWindow: Boolean) {
        PreferenceUtils.saveBoolean(this, PREF_SOCKET_IS_OPEN, true)
        timeWindowJob?.cancel()
        if (isTimeWindow) {
            timeWindowJob = scope.launch {
                delay(TimeUnit.MINUTES.toMillis(SOCKET_TIME_WINDOW_MINUTES))
                if (!PreferenceUtils.getBoolean(this@RemoteAssistanceService, PREF_KEEP_OPEN)) {
                    Log.i(TAG, "Time window over, closing socket")
                    closeSocket()
                }
            }
        }
        if (ISocketIoImpl.isConnected()) {
            runPendingCommands()
        } else {
            ISocketIoImpl.openSocket()
        }
    }

    private fun closeSocket() {
        timeWindowJob?.cancel()
        PreferenceUtils.saveBoolean(this, PREF_SOCKET_IS_OPEN, false)
        ISocketIoImpl.closeSocket()
    }

    private fun runPendingCommands() {
        val commands = synchronized(pendingCommands) { pendingCommands.toList().also { pendingCommands.clear() } }
        commands.forEach { onReceivedRemoteCommand(it) }
    }

    override fun onConnected() {
        runPendingCommands()
    }

    override fun onDisconnected() {
        sessionAllowed = false
    }

    override fun onConnectError(error: String) {
        Log.i(TAG, "Socket failed, ${pendingCommands.size} commands kept for the next connection")
    }

    override fun onCloseSocket() {
        sessionAllowed = false
        screencastJob?.cancel()
    }

    override fun onReceivedRemoteCommand(request: RemoteRequestCommand) {
        scope.launch {
            if (isAllowed(request)) {
                execute(request)
            }
        }
    }

    /**
     * When the remote assistance is async (and the box not in debugging), the first command of a socket session
     * asks the user; a refusal answers it 401, no answer within the dialog's countdown 408.
     */
    private suspend fun isAllowed(request: RemoteRequestCommand): Boolean = consentMutex.withLock {
        val bootstrap = Repository.getInstance().loadOfflineBootstrap()
        if (sessionAllowed || bootstrap?.configs?.remote?.isAsync != true || bootstrap?.device?.isDebugging == true) {
            return@withLock true
        }
        val consent = CompletableDeferred<Int>()
        IAlertDialogImpl().showRemoteAssistantConfirmationDialog(
            this@RemoteAssistanceService,
            onNegative = { consent.complete(Constants.REMOTE_RESPONSE_CODE_ERROR_UNAUTHORIZED) },
            onOk = { consent.complete(Constants.REMOTE_RESPONSE_CODE_SUCCESS) },
            onTimeout = { consent.complete(Constants.REMOTE_RESPONSE_CODE_ERROR_TIMEOUT) },
            scope = scope
        )
        val code = consent.await()
        sessionAllowed = code == Constants.REMOTE_RESPONSE_CODE_SUCCESS
        if (!sessionAllowed) {
            answer(
                request, code = code,
                errorMessage = if (code == Constants.REMOTE_RESPONSE_CODE_ERROR_TIMEOUT) "No answer from the user"
                else "Refused by the user"
            )
        }
        sessionAllowed
    }

    /**
     * Runs the command through its add-on and answers it: 200 with its result, 400 when it fails or lacks an
     * argument, 500 when it throws. InstallApk, Uninstall, LockUnlock and SpeedTest are answered by their add-on.
     */
    private suspend fun execute(request: RemoteRequestCommand) {
        Log.i(TAG, "Command: $request")
        try {
            when (request.actionType) {
                null -> answer(
                    request, code = Constants.REMOTE_RESPONSE_CODE_ERROR,
                    errorMessage = "Unknown action type ${request.remoteActionType}"
                )
                CommandActionType.OpenSocket -> answer(request)
                CommandActionType.CloseSocket -> {
                    answer(request)
                    closeSocket()
                }
                CommandActionType.InstallApk -> app.install(
                    actionId = arg(request.remoteActionId, "remote_action_id"), fileSize = request.fileSize,
                    packageName = request.packageName ?: "", url = arg(request.apkUrl, "apk_url")
                )
                CommandActionType.KeyPress -> result(
                    request, androidSystem.triggerVirtualKeyPress(arg(request.keyCode, "key_code"), request.longPress)
                )
                CommandActionType.LaunchApp -> {
                    androidSystem.launchApplication(arg(request.packageName, "package_name"))
                    answer(request)
                }
                CommandActionType.LockUnlock -> deviceLock.lockUnlockAfterChecking(
                    actionId = arg(request.remoteActionId, "remote_action_id"),
                    lockUnlockDevice = arg(request.lock, "lock"), sendScreenshot = request.screenshot
                )
                CommandActionType.Log -> answer(request, androidSystem.getLogs(arg(request.lines, "lines")))
                CommandActionType.Screencast -> screencast(
                    Screencast.of(
                        arg(request.remoteActionId, "remote_action_id"), request.event, request.fps,
                        request.scale, request.quality
                    )
                )
                CommandActionType.Screenshot -> ISocketIoImpl.sendResponse(
                    arg(request.remoteActionId, "remote_action_id"),
                    image = androidSystem.getScreenshot() ?: throw IllegalStateException("No screenshot")
                )
                CommandActionType.TapScreen -> result(
                    request, androidSystem.tapScreen(arg(request.x, "x"), arg(request.y, "y"))
                )
                CommandActionType.InputText -> result(request, androidSystem.inputText(arg(request.text, "text")))
                CommandActionType.ClearInputText -> {
                    androidSystem.clearInputText(arg(request.length, "length"))
                    answer(request)
                }
                CommandActionType.ExecuteCommand -> {
                    val (success, output) = androidSystem.executeCommand(arg(request.command, "command"))
                    result(request, success, output)
                }
                CommandActionType.ExecuteAdbCommand -> result(
                    request, androidSystem.executeAdbCommand(arg(request.command, "command"))
                )
                CommandActionType.SetVolume -> result(request, androidSystem.setVolume(arg(request.volume, "volume")))
                CommandActionType.VolumeInfo -> answer(request, androidSystem.volumeInfo())
                CommandActionType.DisplayOnOff -> result(request, androidSystem.displayOnOff())
                CommandActionType.DisplayStatus -> answer(request, androidSystem.isDisplayOn())
                CommandActionType.ConnectToWifi -> result(
                    request, androidSystem.connectToWifiNetwork(arg(request.ssid, "ssid"))
                )
                CommandActionType.AddWifiConfiguration -> result(
                    request, androidSystem.addNewWifiConfiguration(
                        password = request.password ?: "", security = request.security ?: "",
                        ssid = arg(request.ssid, "ssid")
                    )
                )
                CommandActionType.DeleteAppData -> result(
                    request, androidSystem.deleteAppData(arg(request.packageName, "package_name"))
                )
                CommandActionType.FactoryReset -> {
                    answer(request)
                    androidSystem.doFactoryReset()
                }
                CommandActionType.Reboot -> {
                    answer(request)
                    androidSystem.reboot(request.recovery)
                }
                CommandActionType.GoHome -> {
                    androidSystem.goHome()
                    answer(request)
                }
                CommandActionType.TriggerUpdate -> {
                    androidSystem.triggerUpdate()
                    answer(request)
                }
                CommandActionType.SpeedTest -> androidSystem.checkSpeedTest(
                    arg(request.remoteActionId, "remote_action_id")
                )
                CommandActionType.InstallOrUpdate -> {
                    app.installOrUpdate(arg(request.apps, "apps"))
                    answer(request)
                }
                CommandActionType.Uninstall -> app.uninstall(
                    arg(request.remoteActionId, "remote_action_id"), arg(request.packageName, "package_name")
                )
                CommandActionType.CheckLockStatus -> {
                    deviceLock.checkLockStatus()
                    answer(request)
                }
                CommandActionType.ControlHdmiCec -> {
                    hardware.controlHdmiCec(
                        arg(request.on, "on"), request.oneKeyPlay, request.oneKeyPowerOff, request.autoLanguage
                    )
                    answer(request)
                }
                CommandActionType.HdmiCecStatus -> answer(request, hardware.isHdmiCecOn())
                CommandActionType.HdmiCablePlugged -> answer(request, hardware.isHdmiCablePlugged())
                CommandActionType.CurrentResolution -> answer(request, hardware.currentResolution())
                CommandActionType.SetResolution -> {
                    hardware.setResolution(arg(request.resolution, "resolution"))
                    answer(request)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalArgumentException) {
            answer(request, code = Constants.REMOTE_RESPONSE_CODE_ERROR, errorMessage = e.message)
        } catch (e: Throwable) {
            Log.e(TAG, "Command ${request.actionType} failed: $e")
            answer(request, code = Constants.REMOTE_RESPONSE_CODE_ERROR2, errorMessage = e.toString())
        }
    }

    private fun <T> arg(value: T?, name: String): T = value ?: throw IllegalArgumentException("Missing $name")

    private suspend fun result(request: RemoteRequestCommand, success: Boolean, extra: Any? = null) {
        if (success) {
            answer(request, extra)
        } else {
            answer(request, extra, Constants.REMOTE_RESPONSE_CODE_ERROR, "${request.actionType} failed")
        }
    }

    /**
     * Nothing is answered without an action id; a successful answer carries a screenshot when the command asks
     * for one.
     */
    private suspend fun answer(
        request: RemoteRequestCommand,
        extra: Any? = null,
        code: Int = Constants.REMOTE_RESPONSE_CODE_SUCCESS,
        errorMessage: String? = null
    ) {
        val actionId = request.remoteActionId ?: return
        val image = if (request.screenshot && code == Constants.REMOTE_RESPONSE_CODE_SUCCESS) {
            androidSystem.getScreenshot()
        } else {
            null
        }
        ISocketIoImpl.sendResponse(actionId, code, errorMessage, extra, image)
    }

    // endregion

    // region screencast

    /**
     * Play asks the user's consent through the Help & Support screen (ScreencastPermissionsManager), which then
     * starts the capture here; heartbeat keeps a running stream for another SCREENCAST_PLAYBACK_STREAM_DURATION;
     * stop ends it.
     */
    private suspend fun screencast(command: Screencast) {
        val running = screencastJob?.isActive == true
        when (command.event) {
            Constants.SCREENCAST_EVENT_PLAYBACK_STOP -> {
                screencastJob?.cancel()
                ISocketIoImpl.sendResponse(command.actionId, extra = Constants.SCREENCAST_EVENT_PLAYBACK_STOP)
            }
            Constants.SCREENCAST_EVENT_PLAYBACK_HEARTBEAT -> if (running) {
                screencastDeadline = SystemClock.elapsedRealtime() + Constants.SCREENCAST_PLAYBACK_STREAM_DURATION
                ISocketIoImpl.sendResponse(command.actionId, extra = Constants.SCREENCAST_EVENT_PLAYBACK_HEARTBEAT)
            } else {
                ISocketIoImpl.sendResponse(command.actionId, Constants.REMOTE_RESPONSE_CODE_ERROR, "No screencast")
            }
            else -> if (running) {
                screencastDeadline = SystemClock.elapsedRealtime() + Constants.SCREENCAST_PLAYBACK_STREAM_DURATION
                ISocketIoImpl.sendResponse(command.actionId, extra = Constants.SCREENCAST_EVENT_PLAYBACK_PLAY)
            } else {
                startActivity(
                    Intent().setClassName(this, HELP_ACTIVITY)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Constants.SCREENCAST_EXTRA_COMMAND, command)
                        .putExtra(Constants.SCREENCAST_EXTRA_INIT_ACTIVITY, true)
                )
            }
        }
    }

    private fun onScreencastConsent(intent: Intent) {
        val command = intent.getExtras<Screencast>(Constants.SCREENCAST_EXTRA_COMMAND) ?: return
        val data = intent.getExtras<Intent>(Constants.SCREENCAST_EXTRA_DATA)
        if (data == null) {
            scope.launch {
                ISocketIoImpl.sendResponse(
                    command.actionId, Constants.REMOTE_RESPONSE_CODE_ERROR_UNAUTHORIZED, "Screen capture refused"
                )
            }
            return
        }
        screencastJob?.cancel()
        createNotificationChannel(getString(R.string.remote_assistant_message), getString(R.string.remote_assistant_title))
        startForeground(
            Constants.SCREENCAST_NOTIFICATION_ID.hashCode(),
            Notification.Builder(this, Constants.SCREENCAST_NOTIFICATION_CHANNEL)
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(getString(R.string.remote_assistant_title))
                .setOngoing(true)
                .build()
        )
        val projection = (getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
            .getMediaProjection(Activity.RESULT_OK, data)
        if (projection == null) {
            stopForeground(true)
            scope.launch {
                ISocketIoImpl.sendResponse(command.actionId, Constants.REMOTE_RESPONSE_CODE_ERROR2, "No screen capture")
            }
            return
        }
        val metrics = resources.displayMetrics
        val width = (metrics.widthPixels * command.scale).toInt().coerceAtLeast(1)
        val height = (metrics.heightPixels * command.scale).toInt().coerceAtLeast(1)
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        val display = projection.createVirtualDisplay(
            "Screencast", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null
        )
        screencastDeadline = SystemClock.elapsedRealtime() + Constants.SCREENCAST_PLAYBACK_STREAM_DURATION
        screencastJob = scope.launch {
            try {
                while (SystemClock.elapsedRealtime() < screencastDeadline) {
                    reader.acquireLatestImage()?.let { image ->
                        val frame = try {
                            encodeFrame(image, width, height, command.quality)
                        } finally {
                            image.close()
                        }
                        ISocketIoImpl.sendResponse(
                            command.actionId, extra = Constants.SCREENCAST_EVENT_PLAYBACK_PLAY, image = frame
                        )
                    }
                    delay(1000L / command.fps)
                }
                ISocketIoImpl.sendResponse(command.actionId, extra = Constants.SCREENCAST_EVENT_PLAYBACK_STOP)
            } finally {
                display.release()
                reader.close()
                projection.stop()
                stopForeground(true)
            }
        }
    }

    /** One RGBA frame as a base64 JPEG (rows may be padded past the width). */
    private fun encodeFrame(image: Image, width: Int, height: Int, quality: Int): String {
        val plane = image.planes[0]
        val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(padded, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, quality, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    // endregion

    companion object {
        private const val TAG = "RemoteAssistanceService"
        private const val ACTION_COMMAND = "REMOTE_COMMAND"
        private const val ACTION_INSTALL_OR_UPDATE = "INSTALL_OR_UPDATE_APPS"
        private const val ACTION_SELF_UPDATE = "SELF_UPDATE"
        private const val ACTION_CHANGE_LOCK_STATUS = "CHANGE_LOCK_STATUS"
        private const val ACTION_LOCK_UNLOCK = "LOCK_UNLOCK_DEVICE"
        private const val ACTION_SCREENCAST = "SCREENCAST"
        private const val EXTRA_COMMAND = "EXTRA_COMMAND"
        private const val EXTRA_TIME_WINDOW = "EXTRA_TIME_WINDOW"
        private const val EXTRA_APK_URL = "EXTRA_APK_URL"
        private const val EXTRA_LOCK_UNLOCK = "EXTRA_LOCK_UNLOCK"
        private const val EXTRA_SEND_LOCK_STATUS = "EXTRA_SEND_LOCK_STATUS"
        private const val EXTRA_LOCK_REASON = "EXTRA_LOCK_REASON"
        private const val PREF_SOCKET_IS_OPEN = "PREF_SOCKET_IS_OPEN"
        private const val PREF_KEEP_OPEN = "PREF_KEEP_OPEN"
        private const val HELP_ACTIVITY = "com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportActivity"

        /** Utils.checkOpeningSocketConfigs opens the socket for five minutes when it opens it for a while. */
        private const val SOCKET_TIME_WINDOW_MINUTES = 5L

        /** A pushed command: a socket it opens stays open for the time window only. */
        @JvmStatic
        fun startService(command: RemotePushCommand, context: Context) {
            startService(true, command, context)
        }

        @JvmStatic
        fun startService(isTimeWindow: Boolean, command: RemotePushCommand, context: Context) {
            start(context, Intent(ACTION_COMMAND).putExtra(EXTRA_COMMAND, command).putExtra(EXTRA_TIME_WINDOW, isTimeWindow))
        }

        @JvmStatic
        fun startServiceInstallOrUpdateApp(apps: ArrayList<AppData>, context: Context) {
            start(context, Intent(ACTION_INSTALL_OR_UPDATE).putParcelableArrayListExtra(EXTRA_APK_URL, apps))
        }

        @JvmStatic
        fun startServiceSelfUpdate(apps: ArrayList<AppData>, context: Context) {
            start(context, Intent(ACTION_SELF_UPDATE).putParcelableArrayListExtra(EXTRA_APK_URL, apps))
        }

        @JvmStatic
        fun startServiceChangeLockStatus(context: Context) {
            start(context, Intent(ACTION_CHANGE_LOCK_STATUS))
        }

        /** A null reason is DeviceLockReason.DEFAULT. */
        @JvmStatic
        fun startServiceLockUnlock(context: Context, reason: Int?, lock: Boolean, updateViaApi: Boolean) {
            start(
                context, Intent(ACTION_LOCK_UNLOCK)
                    .putExtra(EXTRA_LOCK_REASON, reason ?: DeviceLockReason.DEFAULT.value)
                    .putExtra(EXTRA_LOCK_UNLOCK, lock)
                    .putExtra(EXTRA_SEND_LOCK_STATUS, updateViaApi)
            )
        }

        /** The user's answer to a screencast: the MediaProjection consent data, or null when refused. */
        @JvmStatic
        fun startScreencast(context: Context, command: Screencast, data: Intent?) {
            start(
                context, Intent(ACTION_SCREENCAST)
                    .putExtra(Constants.SCREENCAST_EXTRA_COMMAND, command)
                    .putExtra(Constants.SCREENCAST_EXTRA_DATA, data)
            )
        }

        private fun start(context: Context, intent: Intent) {
            context.startService(intent.setClass(context, RemoteAssistanceService::class.java))
        }
    }
}
