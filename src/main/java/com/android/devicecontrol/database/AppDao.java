package com.android.devicecontrol.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AppDao {

    @Query("SELECT * FROM AppEntity WHERE id = :id")
    AppEntity getById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppEntity appEntity);

    @Query("SELECT * FROM AppEntity")
    List<AppEntity> getAll();

    @Query("DELETE FROM AppEntity WHERE id IN (:ids)")
    void deleteInIds(List<String> ids);

    @Query("DELETE FROM AppEntity WHERE packageName = :packageName")
    void deleteByPackageName(String packageName);

    @Query("DELETE FROM AppEntity")
    void deleteAll();
}
