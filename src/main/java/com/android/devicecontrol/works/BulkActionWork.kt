/*
 * Worker that loads the bulk actions not yet synced and, if there are any, maps the first one and
 * starts BulkActionService with it. The repository and mapper come from Koin and are resolved
 * lazily the first time doWork uses them.
 */
package com.android.devicecontrol.works

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.android.devicecontrol.domain.mapper.IBulkActionMapper
import com.android.devicecontrol.data.repository.BulkActionRepository
import com.android.devicecontrol.services.BulkActionService
import com.android.devicecontrol.utils.coroutines.RequestResult

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BulkActionWork(
    private val appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams), KoinComponent {
    val repository: BulkActionRepository by inject()
    private val mapper: IBulkActionMapper by inject()

    override suspend fun doWork(): Result {
        val result = repository.getNotSynced()
        if (result is RequestResult.Success) {
            Log.i(TAG, "doWork count: ${result.data.size}")
            if (result.data.isNotEmpty()) {
                val intent = BulkActionService.newIntent(
                    appContext,
                    mapper.map(result.data.first()),
                )
                appContext.startService(intent)
            }
        } else if (result is RequestResult.Error) {
            Log.e(TAG, "doWork: ${result.error}")
        }

        // Success is returned for error and empty results too, so WorkManager does not retry this
        // run; only the first item is sent to the service.
        return Result.success()
    }

    companion object {
        const val TAG = "BulkActionWork"
    }
}
