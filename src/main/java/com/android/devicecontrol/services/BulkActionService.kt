package com.android.devicecontrol.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.android.devicecontrol.addons.Addons
import com.android.devicecontrol.core.extensions.dateNow
import com.android.devicecontrol.core.extensions.getExtras
import com.android.devicecontrol.data.network.model.BulkAction
import com.android.devicecontrol.data.repository.BulkActionRepository
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason
import com.android.devicecontrol.utils.Log
import com.android.devicecontrol.utils.coroutines.RequestResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Runs bulk actions through the device add-ons, one at a time in the order started: each is performed, its row
 * finished, then confirmed to the backend and its row synced. The service stops after the last one.
 */
class BulkActionService : Service(), KoinComponent {

    private val repository: BulkActionRepository by inject()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = Channel<Pair<BulkAction?, Int>>(Channel.UNLIMITED)

    /** BulkActionWork hands a row again while it is still running here: it runs once. */
    private val started = HashSet<Int?>()
    private lateinit var addons: Addons

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        addons = Addons(this)
        scope.launch {
            for ((bulkAction, startId) in queue) {
                if (bulkAction != null && started.add(bulkAction.id)) run(bulkAction)
                stopSelf(startId)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        queue.trySend(intent.getExtras<BulkAction>(EXTRA_BULK_ACTION) to startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        addons.destroy()
        super.onDestroy()
    }

    /**
     * Reboot and FactoryReset end the app, so they run last, once the row is finished and confirmed. A row
     * finished before (its confirmation failed) is only confirmed again.
     */
    private suspend fun run(bulkAction: BulkAction) {
        Log.i(TAG, "Bulk action: $bulkAction")
        val endsApp = bulkAction.actionType == CommandActionType.Reboot ||
            bulkAction.actionType == CommandActionType.FactoryReset
        val toPerform = !bulkAction.finished
        if (toPerform) {
            if (!endsApp) perform(bulkAction)
            bulkAction.finished = true
            bulkAction.updatedAt = dateNow
            repository.update(bulkAction)
        }
        when (val confirmed = repository.confirm(bulkAction.actionId.orEmpty())) {
            is RequestResult.Success -> {
                bulkAction.synced = true
                repository.update(bulkAction)
            }
            is RequestResult.Error -> Log.e(TAG, "Not confirmed: ${confirmed.error}")
        }
        if (toPerform && endsApp) perform(bulkAction)
    }

    /** A failure is logged and the action still counts as done, so that it does not hold up the rows after it. */
    private suspend fun perform(bulkAction: BulkAction) {
        val actionId = bulkAction.actionId.orEmpty()
        try {
            with(addons) {
                when (bulkAction.actionType) {
                    CommandActionType.InstallApk -> app.install(
                        actionId = actionId, fileSize = -1, packageName = bulkAction.packageName.orEmpty(),
                        url = bulkAction.apkUrl.orEmpty()
                    )
                    CommandActionType.Uninstall -> app.uninstall(actionId, bulkAction.packageName.orEmpty())
                    CommandActionType.LaunchApp -> androidSystem.launchApplication(arg(bulkAction.packageName))
                    CommandActionType.DeleteAppData -> androidSystem.deleteAppData(arg(bulkAction.packageName))
                    CommandActionType.ExecuteCommand -> androidSystem.executeCommand(arg(bulkAction.command))
                    CommandActionType.ExecuteAdbCommand -> androidSystem.executeAdbCommand(arg(bulkAction.command))
                    CommandActionType.LockUnlock -> deviceLock.lockUnlockDevice(
                        lockReason = bulkAction.lockReason ?: DeviceLockReason.BULK_ACTION.value,
                        lockValue = true, updateViaApi = true
                    )
                    CommandActionType.CheckLockStatus -> deviceLock.checkLockStatus()
                    CommandActionType.ControlHdmiCec ->
                        hardware.controlHdmiCec(arg(bulkAction.hdmiCecEnabled), false, false, false)
                    CommandActionType.SetResolution -> hardware.setResolution(arg(bulkAction.resolution))
                    CommandActionType.DisplayOnOff -> androidSystem.displayOnOff()
                    CommandActionType.GoHome -> androidSystem.goHome()
                    CommandActionType.TriggerUpdate -> androidSystem.triggerUpdate()
                    CommandActionType.Reboot -> androidSystem.reboot(false)
                    CommandActionType.FactoryReset -> androidSystem.doFactoryReset()
                    else -> Log.e(TAG, "Not a bulk action type: ${bulkAction.actionType}")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "Bulk action ${bulkAction.actionType} failed: $e")
        }
    }

    private fun <T> arg(value: T?): T = value ?: throw IllegalArgumentException("Missing argument")

    companion object {
        private const val TAG = "BulkActionService"
        private const val EXTRA_BULK_ACTION = "EXTRA_BULK_ACTION"

        @JvmStatic
        fun newIntent(context: Context, bulkAction: BulkAction): Intent =
            Intent(context, BulkActionService::class.java).putExtra(EXTRA_BULK_ACTION, bulkAction)
    }
}
