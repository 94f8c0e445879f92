package com.android.devicecontrol.domain.mapper

import com.android.devicecontrol.data.database.model.BulkActionEntity
import com.android.devicecontrol.data.network.model.BulkAction

interface IBulkActionMapper {
    fun map(bulkAction: BulkAction): BulkActionEntity

    fun map(entity: BulkActionEntity): BulkAction
}
