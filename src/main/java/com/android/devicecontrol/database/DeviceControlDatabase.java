package com.android.devicecontrol.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.android.devicecontrol.data.database.dao.BulkActionDao;
import com.android.devicecontrol.data.database.model.BulkActionEntity;

/**
 * The app's database file "database-devicecontrol": installed apps and bulk actions.
 */
@Database(entities = {AppEntity.class, BulkActionEntity.class}, version = 1, exportSchema = false)
public abstract class DeviceControlDatabase extends RoomDatabase {

    public abstract AppDao appDao();

    public abstract BulkActionDao bulkActionDao();
}
