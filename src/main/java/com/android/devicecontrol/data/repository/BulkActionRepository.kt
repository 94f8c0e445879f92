/*
 * Stores bulk actions in the local database and confirms them to the server. Each call runs on the
 * injected dispatcher, which defaults to IO, through the request helper, which wraps the outcome
 * in a RequestResult.
 */
package com.android.devicecontrol.data.repository

import com.android.devicecontrol.data.api.BulkActionApi
import com.android.devicecontrol.data.database.model.BulkActionEntity
import com.android.devicecontrol.data.network.model.BulkAction
import com.android.devicecontrol.data.network.model.BulkActionConfirmation
import com.android.devicecontrol.database.DeviceControlDatabase
import com.android.devicecontrol.domain.mapper.IBulkActionMapper
import com.android.devicecontrol.utils.coroutines.RequestResult
import com.android.devicecontrol.utils.coroutines.request
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class BulkActionRepository(
  private val api: BulkActionApi,
  private val database: DeviceControlDatabase,
  private val mapper: IBulkActionMapper,
  private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

  /**
   * Converts the network model to a database entity with the mapper, then returns the Long from
   * the DAO's insert.
   */
  suspend fun insert(bulkAction: BulkAction): RequestResult<Long> {
    return dispatcher.request {
      database.bulkActionDao().insert(mapper.map(bulkAction))
    }
  }

  suspend fun update(bulkAction: BulkAction): RequestResult<Unit> {
    return dispatcher.request {
      database.bulkActionDao().update(mapper.map(bulkAction))
    }
  }

  /**
   * Returns the database entities as they are, with no mapping back to the network model.
   */
  suspend fun getNotSynced(): RequestResult<List<BulkActionEntity>> {
    return dispatcher.request {
      database.bulkActionDao().getNotSynced()
    }
  }

  suspend fun delete(bulkAction: BulkAction): RequestResult<Unit> {
    return dispatcher.request {
      database.bulkActionDao().delete(mapper.map(bulkAction))
    }
  }

  /**
   * Sends only the action id to the server and leaves the local row unchanged. The caller must
   * update or delete that row separately.
   */
  suspend fun confirm(actionId: String): RequestResult<Unit> {
    return dispatcher.request {
      api.confirm(BulkActionConfirmation(actionId))
    }
  }
}
