/*
 * Room data access for stored bulk actions: insert rows, read those not yet synced, then update or
 * delete them.
 */
package com.android.devicecontrol.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.android.devicecontrol.data.database.model.BulkActionEntity

@Dao
interface BulkActionDao {
    /**
     * Returns the row id that the database assigned to the new row.
     */
    @Insert
    suspend fun insert(action: BulkActionEntity): Long

    @Query("SELECT * FROM BulkActionEntity WHERE synced = 0 ORDER BY id")
    suspend fun getNotSynced(): List<BulkActionEntity>

    @Update
    suspend fun update(action: BulkActionEntity)

    @Delete
    suspend fun delete(bulkActionEntity: BulkActionEntity)
}
