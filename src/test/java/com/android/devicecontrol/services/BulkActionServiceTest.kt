/*
 * Exercises the bulk action service end to end under Robolectric against the Backend stub. An
 * action is inserted into the repository, the service is started on it, and the test waits until
 * the service stops itself. The test then checks the home launches, the body sent to the confirm
 * endpoint and the repository's list of rows not yet synced. The second test runs the service
 * twice on one row: first with the handshake refused so confirmation cannot succeed, then against
 * a restarted backend with the stored row mapped back into a BulkAction.
 */
package com.android.devicecontrol.services

import android.content.Intent
import android.os.Build
import backend.Backend
import com.android.devicecontrol.DeviceControl
import com.android.devicecontrol.core.extensions.dateNow
import com.android.devicecontrol.data.database.model.BulkActionEntity
import com.android.devicecontrol.data.network.model.BulkAction
import com.android.devicecontrol.data.repository.BulkActionRepository
import com.android.devicecontrol.domain.mapper.IBulkActionMapper
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType
import com.android.devicecontrol.services.RemoteSession.Companion.waitFor
import com.android.devicecontrol.utils.coroutines.RequestResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** A bulk action is stored, performed and finished, then confirmed to the backend and synced. */
@RunWith(RobolectricTestRunner::class)
class BulkActionServiceTest {

    private val app = DeviceControl.getInstance()
    private val repository = get<BulkActionRepository>(BulkActionRepository::class.java)

    init {
        // SDK_INT is set to R once per test instance, before any test body runs, so the code under
        // test sees Android 11 as the running release.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    }

    @After
    fun stop() = Backend.stop()

    /**
     * Unwraps the rows not yet synced; if the query does not return Success the cast throws,
     * failing the test at this point.
     */
    private fun notSynced(): List<BulkActionEntity> =
        (runBlocking { repository.getNotSynced() } as RequestResult.Success).data

    /** Runs the service on the action until it stops itself. */
    private fun run(bulkAction: BulkAction) {
        // startCommand passes flags 0 and start id 1; waitFor is given the stopped-by-self check,
        // so the service's own completion ends the run, and destroy then runs its teardown.
        val service = Robolectric.buildService(BulkActionService::class.java, BulkActionService.newIntent(app, bulkAction))
            .create().startCommand(0, 1)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }

    private fun store(actionId: String) = BulkAction(
        deviceId = "d", actionId = actionId, action = "r", actionType = CommandActionType.GoHome, createdAt = dateNow
    ).apply { id = (runBlocking { repository.insert(this@apply) } as RequestResult.Success).data.toInt() }

    /**
     * Drains every activity start recorded so far and counts those with the home category; because
     * draining empties the record, a second call sees only later starts, which lets the rerun show
     * it launched nothing.
     */
    private fun homeStarts(): Int = generateSequence { shadowOf(app).nextStartedActivity }
        .count { it.hasCategory(Intent.CATEGORY_HOME) }

    @Test
    fun storedActionIsPerformedFinishedConfirmedAndSynced() {
        Backend.start()
        val bulkAction = store("b1")
        assertEquals(1, notSynced().size)
        run(bulkAction)
        assertEquals(1, homeStarts())
        assertTrue(Backend.lastBody("v1/bulkactions/confirm")!!.contains("\"action_id\":\"b1\""))
        assertEquals(0, notSynced().size)
    }

    @Test
    fun unconfirmedActionStaysFinishedAndIsOnlyConfirmedOnTheNextRun() {
        Backend.start()
        Backend.setData("handshake", """{"authorized": false}""")
        run(store("b2"))
        // With the handshake refused the row stays unsynced, yet the assert expects it marked
        // finished with an update time.
        val stored = notSynced().single()
        assertTrue(stored.finished && stored.updatedAt != null)
        assertEquals(1, homeStarts())

        Backend.stop()
        Backend.start()
        // The rerun starts from the stored row mapped back to a BulkAction; the asserts expect it
        // to confirm without performing the action again, with zero home launches and nothing left
        // unsynced.
        run(get<IBulkActionMapper>(IBulkActionMapper::class.java).map(stored))
        assertEquals(0, homeStarts())
        assertEquals(0, notSynced().size)
    }
}
