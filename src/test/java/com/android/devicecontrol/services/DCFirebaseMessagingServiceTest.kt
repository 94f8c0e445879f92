/*
 * Feeds push messages straight into the messaging service's onMessageReceived and checks what it
 * hands on. A remote assistance push must start a service whose EXTRA_COMMAND carries the action
 * id, session id and action type. A bulk action push must first be stored as an unsynced row and
 * then start BulkActionService with that row's id in EXTRA_BULK_ACTION. Both tests read
 * Robolectric's record of started services from the application shadow.
 */
package com.android.devicecontrol.services

import com.android.devicecontrol.DeviceControl
import com.android.devicecontrol.data.network.model.BulkAction
import com.android.devicecontrol.data.repository.BulkActionRepository
import com.android.devicecontrol.model.RemotePushCommand
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType
import com.android.devicecontrol.utils.coroutines.RequestResult
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push message becomes a remote command or a stored bulk action. */
@RunWith(RobolectricTestRunner::class)
class DCFirebaseMessagingServiceTest {

    private val app = DeviceControl.getInstance()
    /**
     * Only create runs, since onMessageReceived is called directly and no start command is needed.
     */
    private val service = Robolectric.buildService(DCFirebaseMessagingService::class.java).create().get()

    /**
     * Wraps the key/value pairs into a RemoteMessage addressed to "box"; the data map is what the
     * service reads.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("box").setData(mapOf(*data)).build())

    @Test
    fun remoteAssistancePushStartsItsCommand() {
        push("remote_action" to "r1", "remote_session_id" to "s1", "remote_action_type" to "GoHome")
        // The type goes in as the name GoHome and comes out as the enum's value, so the assert
        // compares with CommandActionType.GoHome.value.
        val command = shadowOf(app).nextStartedService.getSerializableExtra("EXTRA_COMMAND") as RemotePushCommand
        assertEquals(listOf("r1", "s1", CommandActionType.GoHome.value),
            listOf(command.remoteActionId, command.remoteSessionId, command.actionType))
    }

    @Test
    fun bulkActionPushIsStoredThenRun() {
        // remote_action_id is expected in the row's action field, and command is stored as given.
        push("bulk_action_id" to "b1", "remote_action_id" to "r1", "remote_action_type" to "ExecuteCommand", "command" to "true")
        val stored = (runBlocking { get<BulkActionRepository>(BulkActionRepository::class.java).getNotSynced() }
            as RequestResult.Success).data.single()
        assertEquals(listOf("b1", "r1", CommandActionType.ExecuteCommand.value, "true"),
            listOf(stored.actionId, stored.action, stored.actionType, stored.command))
        val started = shadowOf(app).nextStartedService
        assertEquals(BulkActionService::class.java.name, started.component?.className)
        // Matching ids show the service was started on the stored row, whose id came from the
        // insert.
        assertEquals(stored.id, started.getParcelableExtra<BulkAction>("EXTRA_BULK_ACTION")?.id)
    }
}
