package com.android.devicecontrol.domain.mapper

import com.android.devicecontrol.data.database.model.BulkActionEntity
import com.android.devicecontrol.data.network.model.BulkAction
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType

/**
 * A missing id maps to 0 (a new row), missing strings to "" and a missing action type to -1, which
 * reads back as no type.
 */
class BulkActionMapper : IBulkActionMapper {

    override fun map(bulkAction: BulkAction): BulkActionEntity = BulkActionEntity(
        id = bulkAction.id ?: 0,
        deviceId = bulkAction.deviceId.orEmpty(),
        actionId = bulkAction.actionId.orEmpty(),
        action = bulkAction.action.orEmpty(),
        actionType = bulkAction.actionType?.value ?: -1,
        apkUrl = bulkAction.apkUrl,
        packageName = bulkAction.packageName,
        command = bulkAction.command,
        lockReason = bulkAction.lockReason,
        releaseCycle = bulkAction.releaseCycle,
        hdmiCecEnabled = bulkAction.hdmiCecEnabled,
        resolution = bulkAction.resolution,
        createdAt = bulkAction.createdAt.orEmpty(),
        updatedAt = bulkAction.updatedAt,
        finished = bulkAction.finished,
        synced = bulkAction.synced,
    )

    override fun map(entity: BulkActionEntity): BulkAction = BulkAction(
        id = entity.id,
        deviceId = entity.deviceId,
        actionId = entity.actionId,
        action = entity.action,
        actionType = CommandActionType.fromValue(entity.actionType),
        apkUrl = entity.apkUrl,
        packageName = entity.packageName,
        command = entity.command,
        lockReason = entity.lockReason,
        releaseCycle = entity.releaseCycle,
        hdmiCecEnabled = entity.hdmiCecEnabled,
        resolution = entity.resolution,
        createdAt = entity.createdAt,
        updatedAt = entity.updatedAt,
        finished = entity.finished,
        synced = entity.synced,
    )
}
