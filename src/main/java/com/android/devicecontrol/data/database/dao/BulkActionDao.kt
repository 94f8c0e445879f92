package com.android.devicecontrol.data.database.dao

import com.android.devicecontrol.data.database.model.BulkActionEntity

interface BulkActionDao {
    /**
     * Returns the new row id as a Long, while entity ids are Int.
     */
    suspend fun insert(action: BulkActionEntity): Long

    suspend fun getNotSynced(): List<BulkActionEntity>

    suspend fun update(actions: BulkActionEntity)

    suspend fun delete(bulkActionEntity: BulkActionEntity)
}
