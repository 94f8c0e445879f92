/*
 * Room table row for one bulk action on a device, holding optional parameters for the action plus
 * finished and synced flags.
 */
package com.android.devicecontrol.data.database.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With id left at 0, Room assigns the key on insert, and a new row starts with synced false, so
 * getNotSynced picks it up.
 */
@Entity
data class BulkActionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    val deviceId: String,
    val actionId: String,
    val action: String,
    val actionType: Int,

    val apkUrl: String? = null,
    val packageName: String? = null,
    val command: String? = null,
    val lockReason: Int? = null,
    val releaseCycle: Int? = null,
    val hdmiCecEnabled: Boolean? = null,
    val resolution: String? = null,

    val createdAt: String,
    var updatedAt: String? = null,

    var finished: Boolean = false,
    var synced: Boolean = false,
)
