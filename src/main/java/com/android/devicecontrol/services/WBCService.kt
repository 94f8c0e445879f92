package com.android.devicecontrol.services

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteException
import androidx.work.Data
import com.android.devicecontrol.addons.AndroidSystem
import com.android.devicecontrol.addons.Hardware
import com.android.devicecontrol.data.api.DeviceControlApi
import com.android.devicecontrol.repository.IRepositoryResponse
import com.android.devicecontrol.repository.Repository
import com.android.devicecontrol.utils.Log
import com.android.devicecontrol.utils.Preferences
import com.android.devicecontrol.utils.StatusUtils
import com.android.devicecontrol.utils.Utils
import com.android.devicecontrol.works.HandshakeWork
import com.android.devicecontrol.works.WorkUtils
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.repository.ISyncRepository
import com.brimevia.services.newapiretrofit.Provision
import com.brimevia.services.newapiretrofit.models.Consent
import com.brimevia.services.newapiretrofit.models.Error
import com.brimevia.services.newapiretrofit.models.Locked
import com.brimevia.services.newapiretrofit.models.ReleaseData
import com.brimevia.services.newapiretrofit.models.Uuid
import com.brimevia.services.utils.GsonInstance
import com.brimevia.services.utils.PreferenceUtils
import com.brimevia.wbclibrary.Helper
import com.brimevia.wbclibrary.IResponseCallback
import com.brimevia.wbclibrary.IWBCService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The app's side of IWBCService, bound by third-party apps through IWBCConnector. Every answer is JSON through
 * IResponseCallback; backend failures come back as onError with the backend's status, or the generic error.
 */
class WBCService : Service(), KoinComponent {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val deviceControlApi: DeviceControlApi by inject()
    private val syncRepository: ISyncRepository by inject()
    private val hardware by lazy { Hardware(this) }
    private val gson = GsonInstance.getInstance().gson

    private val binder = object : IWBCService.Stub() {

        override fun appendToStatus(bundle: Bundle?) {
            val json = bundle?.getString(Helper.EXTRA_APPEND)
            Log.i(TAG, "appendToStatus: $json")
            PreferenceUtils.saveString(this@WBCService, "PREF_APPEND_3APPS", json)
        }

        override fun getDeviceDetails(packageName: String?, callback: IResponseCallback) {
            Log.i(TAG, "getDeviceDetails for $packageName")
            online(callback) { Repository.getInstance().getDeviceDetails(reply(callback)) }
        }

        override fun getHelpData(packageName: String?, callback: IResponseCallback) {
            Log.i(TAG, "getHelpData for $packageName")
            online(callback) { Repository.getInstance().getHelpAidlInfo(reply(callback)) }
        }

        override fun getLockStatus(packageName: String?, callback: IResponseCallback) {
            val locked = Locked().also { it.setIsLocked(Preferences.getBooleanPreference("sys.deviceLocked", false)) }
            Log.i(TAG, "getLockStatus for $packageName: ${locked.isLocked}")
            answer(callback) { onSuccess(gson.toJson(locked)) }
        }

        // Offline, the repository answers onError(null) itself.
        override fun getOTAUpdate(callback: IResponseCallback) {
            Repository.getInstance().getOTAUpdate(reply(callback))
        }

        override fun getFile(fileId: String, callback: IResponseCallback) {
            request(callback) { syncRepository.file(fileId) }
        }

        override fun getStatus(packageName: String?): Bundle {
            Log.i(TAG, "getStatus for $packageName")
            val configs = Repository.getInstance().loadOfflineBootstrap()?.configs
            val status = StatusUtils.preLoadInfoStatus(
                this@WBCService, hardware.currentResolution, null, configs?.remote,
                configs?.help?.isShareAppInstallsWithStatusReport == true,
                hardware.isHdmiCablePlugged, hardware.isHdmiCecOn
            )
            Utils.appendInfo(status)
            return Bundle().apply { putString(Helper.EXTRA_STATUS, gson.toJson(status)) }
        }

        override fun performAdbCommand(command: String): String {
            Log.i(TAG, "performAdbCommand: $command")
            return AndroidSystem.executeSystemCommand(command).joinToString("\n")
        }

        override fun performHandshake(callback: IResponseCallback) {
            val data = Data.Builder().putBoolean("EXTRA_IS_FROM_AIDL", true).build()
            WorkUtils.enqueueRequestWithData(HandshakeWork.TAG, data, HandshakeWork::class.java)
            answer(callback) { onSuccess(null) }
        }

        // The REBOOT broadcast reaches only a running RemoteAssistanceService's AndroidSystem; this reboots as it does.
        override fun performReboot() {
            Log.i(TAG, "performReboot")
            getSystemService(PowerManager::class.java).reboot(null)
        }

        override fun setConsent(packageName: String?, consent: Boolean, callback: IResponseCallback) {
            val body = Consent().also {
                it.setPackageName(packageName)
                it.setConsent(consent)
            }
            online(callback) { Repository.getInstance().setConsent(body, reply(callback)) }
        }

        // The box locks or unlocks at once; the backend is told here, so the lock add-on does not send it too.
        override fun setLockStatus(packageName: String?, locked: Boolean, callback: IResponseCallback) {
            Log.i(TAG, "setLockStatus from $packageName: $locked")
            if (!Utils.checkIsServiceRunning(this@WBCService, RemoteAssistanceService::class.java)) {
                RemoteAssistanceService.startServiceLockUnlock(this@WBCService, null, locked, false)
            } else {
                Utils.sendBroadCast(
                    this@WBCService, Intent("LOCK_UNLOCK_AIDL")
                        .putExtra("EXTRA_LOCK_UNLOCK", locked)
                        .putExtra("EXTRA_SEND_LOCK_STATUS", false)
                )
            }
            val body = Locked().also { it.setIsLocked(locked) }
            online(callback) { Repository.getInstance().setLockStatus(body, reply(callback)) }
        }

        override fun setProvisionId(packageName: String?, provisionId: String?, callback: IResponseCallback) {
            val body = Provision().also {
                it.setPackageName(packageName)
                it.setProvisionId(provisionId)
            }
            online(callback) { Repository.getInstance().setProvisionId(body, reply(callback)) }
        }

        override fun setReleaseCycle(packageName: String?, releaseCycle: Int, callback: IResponseCallback) {
            Log.i(TAG, "setReleaseCycle from $packageName: $releaseCycle")
            val body = ReleaseData().also { it.releaseCycle = releaseCycle }
            request(callback) { deviceControlApi.setReleaseCycle(body) }
        }

        override fun setUuid(packageName: String?, uuid: String?, callback: IResponseCallback) {
            val body = Uuid().also {
                it.setPackageName(packageName)
                it.setUuid(uuid)
            }
            online(callback) { Repository.getInstance().setUuid(body, reply(callback)) }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.i(TAG, "onBind")
        return binder
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Offline, the repository's calls return without answering, so the caller is answered here. */
    private inline fun online(callback: IResponseCallback, call: () -> Unit) {
        if (Utils.isNetworkAvailableAndConnected()) {
            call()
        } else {
            answer(callback) { onError(Helper.GENERIC_ERROR_CODE, "No network connection.") }
        }
    }

    private fun reply(callback: IResponseCallback) = object : IRepositoryResponse {
        override fun onSuccess(response: Any?) {
            answer(callback) { onSuccess(gson.toJson(response)) }
        }

        override fun onError(error: Error?) {
            answer(callback) {
                onError(
                    error?.status?.toIntOrNull() ?: Helper.GENERIC_ERROR_CODE,
                    error?.title ?: Helper.GENERIC_ERROR_MESSAGE
                )
            }
        }
    }

    /** A backend call through the coroutine APIs: its data, or its error, or the exception's message. */
    private fun <T> request(callback: IResponseCallback, call: suspend () -> ApiResponse<T>) {
        scope.launch {
            val response = try {
                call()
            } catch (e: Exception) {
                Log.e(TAG, "Request failed: $e")
                answer(callback) { onError(Helper.GENERIC_ERROR_CODE, e.message ?: Helper.GENERIC_ERROR_MESSAGE) }
                return@launch
            }
            val data = response.data
            val error = response.error
            if (data != null) {
                answer(callback) { onSuccess(gson.toJson(data)) }
            } else {
                answer(callback) {
                    onError(
                        error?.status?.code ?: Helper.GENERIC_ERROR_CODE,
                        error?.additionalErrorInfo ?: error?.message ?: Helper.GENERIC_ERROR_MESSAGE
                    )
                }
            }
        }
    }

    /** The caller may be gone by the time the answer is ready. */
    private inline fun answer(callback: IResponseCallback, block: IResponseCallback.() -> Unit) {
        try {
            callback.block()
        } catch (e: RemoteException) {
            Log.e(TAG, "Caller not reachable: $e")
        }
    }

    companion object {
        private const val TAG = "WBCService"
    }
}
