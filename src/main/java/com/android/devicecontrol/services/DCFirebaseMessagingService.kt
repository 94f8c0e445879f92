/*
 * Handles Firebase push messages and token refreshes. Each message's data map is turned into JSON
 * and parsed as a RemotePushAction. A remote-assistance action becomes a RemotePushCommand for
 * RemoteAssistanceService. A bulk action is first stored through BulkActionRepository and then
 * handed to BulkActionService with its stored id. A message matching neither check is only logged.
 * A new token is sent through Repository as PushyData only when the offline bootstrap config
 * enables push for the firebase platform.
 */
package com.android.devicecontrol.services

import android.util.Log
import com.android.devicecontrol.core.extensions.dateNow
import com.android.devicecontrol.data.network.model.BulkAction
import com.android.devicecontrol.data.network.model.RemotePushAction
import com.android.devicecontrol.data.repository.BulkActionRepository
import com.android.devicecontrol.model.RemotePushCommand
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason
import com.android.devicecontrol.repository.Repository
import com.android.devicecontrol.utils.coroutines.RequestResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.brimevia.services.newapiretrofit.models.PushyData
import com.brimevia.services.utils.extensions.toJson
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DCFirebaseMessagingService : FirebaseMessagingService(), KoinComponent {

    private val repository by inject<BulkActionRepository>()

    companion object {
        private const val TAG = "DCMessagingService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i(TAG, "onReceive: " + remoteMessage.data)

        // The data map is serialized to JSON and then parsed again, so its keys must match
        // RemotePushAction's field names to be filled in.
        Gson().fromJson(remoteMessage.data.toJson(), RemotePushAction::class.java).let { action ->
            if (action.isRemoteAssistance()) {
                val command = RemotePushCommand().apply {
                    deviceId = action.deviceId
                    remoteSessionId = action.remoteSessionId
                    remoteActionId = action.remoteActionId
                    // A missing action type becomes -1 rather than null.
                    actionType = action.remoteActionType?.value ?: -1
                }
                Log.i(TAG, "$command")
                RemoteAssistanceService.startService(command, applicationContext)
            } else if (action.isBulkAction()) {
                /* check if it's a bulk action */
                val bulkAction = BulkAction(
                    deviceId = action.deviceId,
                    actionId = action.bulkActionId,
                    action = action.remoteActionId,
                    actionType = action.remoteActionType,
                    apkUrl = action.apkUrl,
                    packageName = action.packageName,
                    command = action.command,
                    lockReason = DeviceLockReason.BULK_ACTION.value,
                    releaseCycle = action.releaseCycle,
                    hdmiCecEnabled = action.hdmiCecEnabled, resolution = action.resolution,
                    createdAt = dateNow
                )
                // The insert runs synchronously on the messaging callback's thread, so the service
                // is started only after the row exists.
                val insertResult = runBlocking { repository.insert(bulkAction) }
                when (insertResult) {
                    is RequestResult.Success -> {
                        Log.i(TAG, "onReceive: Success ${insertResult.data}")
                        // The stored id is copied onto the action before the intent is built, so
                        // BulkActionService receives the persisted id, not the default one. For
                        // example, an insert result of 42 gives id 42.
                        bulkAction.id = insertResult.data.toInt()
                        applicationContext.startService(
                            BulkActionService.newIntent(applicationContext, bulkAction)
                        )
                    }

                    is RequestResult.Error -> {
                        // On a failed insert no service is started and the action is dropped.
                        Log.e(TAG, "onReceive: ${insertResult.error.printStackTrace()}")
                    }
                }
            }
        }
    }


    override fun onNewToken(token: String) {
        Log.i(TAG, "Refreshed token: $token")
        val repository = Repository.getInstance()
        // A missing bootstrap, configs or push section yields null here, and both checks below
        // then evaluate to false.
        val pushConfig = repository.loadOfflineBootstrap()?.configs?.push

        val isPushEnabled = pushConfig?.isEnabled == true
        // A null platform compares as not equal, and the match ignores case, so "Firebase" also
        // passes.
        val isCorrectPlatform = pushConfig?.platform.equals("firebase", ignoreCase = true)

        if (isCorrectPlatform and isPushEnabled) {
            // Passing null means nothing is notified of the upload's success or failure.
            Repository.getInstance().putPushyData(
                PushyData().apply {
                    this.notificationId = token
                }, null
            )
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.i(TAG, "On deleted messages...")
    }
}
