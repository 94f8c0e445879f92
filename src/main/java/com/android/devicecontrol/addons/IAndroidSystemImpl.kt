package com.android.devicecontrol.addons

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.KeyEvent
import com.agilecontent.speedtest.core.Speedtest
import com.android.devicecontrol.R
import com.android.devicecontrol.core.Constants
import com.android.devicecontrol.core.addons.IAndroidSystem
import com.android.devicecontrol.core.extensions.getLauncherIntent
import com.android.devicecontrol.repository.Repository
import com.android.devicecontrol.server.socketio.ISocketIoImpl
import com.android.devicecontrol.utils.Log
import com.android.devicecontrol.utils.Utils
import com.android.devicecontrol.utils.WifiUtils
import com.brimevia.services.newapiretrofit.models.ErrorFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.resume

/**
 * Remote operations on the box. Device binaries (input, screencap, logcat, sh) run on the IO
 * dispatcher; the caller answers the remote action with the returned values, except for
 * checkSpeedTest, which answers it itself.
 */
class IAndroidSystemImpl(private val context: Context) : IAndroidSystem<AndroidSystem> {

    override val androidSystem = AndroidSystem()

    init {
        androidSystem.init(context)
    }

    override fun destroy() {
        androidSystem.destroy()
    }

    override fun setCheckLockStatusFunc(block: () -> Unit) {
        androidSystem.setCheckLockStatusFunc(block)
    }

    /**
     * The exit status (true for 0) and the output lines joined.
     */
    private suspend fun exec(vararg command: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            val output = ArrayList<String>()
            val success = AndroidSystem.execute(output, *command) == 0
            success to output.joinToString("\n")
        }

    private suspend fun input(vararg args: String) = exec("input", *args).first

    override suspend fun getScreenshot(): String? {
        val file = File(context.cacheDir, "screenshot.png")
        return try {
            if (exec("screencap", "-p", file.path).first) {
                Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            } else {
                null
            }
        } finally {
            file.delete()
        }
    }

    override suspend fun tapScreen(x: Int, y: Int) = input("tap", "$x", "$y")

    // input text reads %s as a space.
    override suspend fun inputText(text: String) = input("text", text.replace(" ", "%s"))

    override suspend fun clearInputText(length: Int) {
        input("keyevent", "${KeyEvent.KEYCODE_MOVE_END}",
            *Array(length) { "${KeyEvent.KEYCODE_DEL}" })
    }

    override suspend fun triggerVirtualKeyPress(keyCode: Int, isLongPress: Boolean) =
        if (isLongPress) input("keyevent", "--longpress", "$keyCode")
        else input("keyevent", "$keyCode")

    override suspend fun executeCommand(command: String) = exec("sh", "-c", command)

    override suspend fun executeAdbCommand(command: String) =
        exec(*command.trim().split(Regex("\\s+")).toTypedArray()).first

    override suspend fun getLogs(lineNumbers: Int): String? =
        exec("logcat", "-t", "$lineNumbers", "-d").let { if (it.first) it.second else null }

    override suspend fun setVolume(volume: Int) = androidSystem.setVolume(volume)

    override suspend fun volumeInfo(): Any? =
        JSONObject().put("volume", androidSystem.currentVolume)
            .put("maxVolume", androidSystem.maxVolume)

    override suspend fun displayOnOff() = input("keyevent", "${KeyEvent.KEYCODE_POWER}")

    override fun isDisplayOn() = androidSystem.isDisplayOn

    override suspend fun connectToWifiNetwork(ssid: String) = withContext(Dispatchers.IO) {
        WifiUtils.getInstance(context).connectToWifiNetwork(ssid)
    }

    override suspend fun addNewWifiConfiguration(password: String, security: String, ssid: String) =
        withContext(Dispatchers.IO) {
            WifiUtils.getInstance(context).addNewWifiConfiguration(ssid, password, security) != -1
        }

    override suspend fun deleteAppData(packageName: String) =
        withContext(Dispatchers.IO) { Utils.clearData(packageName) == 0 }

    /**
     * The system's master-clear receiver wipes the box; the sender needs MASTER_CLEAR.
     */
    override suspend fun doFactoryReset() {
        Log.i(TAG, "Factory reset")
        context.sendBroadcast(
            Intent("android.intent.action.FACTORY_RESET").setPackage("android")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("android.intent.extra.REASON", "DeviceControl remote command")
        )
    }

    override suspend fun reboot(recovery: Boolean) {
        androidSystem.reboot(recovery)
    }

    override fun goHome() {
        context.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Asks the OTA app to check for an update now.
     */
    override fun triggerUpdate() {
        context.sendBroadcast(
            Intent("com.android.devicecontrol.TRIGGER_OTA_UPDATE")
                .setPackage(context.getString(R.string.update_app_package)),
            "com.android.devicecontrol.TRIGGER_OTA_UPDATE"
        )
    }

    override fun launchApplication(packageName: String) {
        val intent = context.getLauncherIntent(packageName)
        if (intent != null) {
            context.startActivity(intent)
        } else {
            Log.i(TAG, "No launcher activity in $packageName")
        }
    }

    /**
     * Runs the speed test against the configured server and answers the action with its results,
     * or reports the failure to the backend and answers 400.
     */
    override suspend fun checkSpeedTest(actionId: String) {
        val speedTest = Repository.getInstance().loadOfflineBootstrap().configs!!.speedTest
        val result = JSONObject()
        val error = suspendCancellableCoroutine<String?> { continuation ->
            Utils.checkLibreSpeedTest(speedTest, object : Speedtest.SpeedtestHandler() {
                override fun onDownloadUpdate(dl: Double, progress: Double) {
                    result.put("download", Utils.format(dl))
                }

                override fun onUploadUpdate(ul: Double, progress: Double) {
                    result.put("upload", Utils.format(ul))
                }

                override fun onPingJitterUpdate(ping: Double, jitter: Double, progress: Double) {
                    result.put("ping", Utils.format(ping)).put("jitter", Utils.format(jitter))
                }

                override fun onIPInfoUpdate(ipInfo: String) {
                    result.put("ip", ipInfo)
                }

                override fun onTestIDReceived(id: String, shareURL: String) {
                    result.put("testId", id)
                }

                override fun onEnd() {
                    continuation.resume(null)
                }

                override fun onCriticalFailure(err: String) {
                    continuation.resume(err)
                }
            })
        }
        if (error == null) {
            ISocketIoImpl.sendResponse(actionId, extra = result)
        } else {
            Log.e(TAG, "Speed test failed: $error")
            Repository.getInstance().sendSpeedTestFailure(ErrorFailure().apply {
                setErrorCode(Constants.REMOTE_RESPONSE_CODE_ERROR)
                setErrorData(error)
            })
            ISocketIoImpl.sendResponse(actionId, Constants.REMOTE_RESPONSE_CODE_ERROR, error)
        }
    }

    private companion object {
        const val TAG = "AndroidSystemImpl"
    }
}
