package com.android.devicecontrol.channels.rom;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface TvMediaCollectionDAO {

    @Query("SELECT * FROM TvMediaCollection WHERE id = :id")
    TvMediaCollection getById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TvMediaCollection collection);

    @Delete
    void delete(TvMediaCollection collection);
}
