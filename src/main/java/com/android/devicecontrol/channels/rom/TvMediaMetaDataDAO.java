package com.android.devicecontrol.channels.rom;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TvMediaMetaDataDAO {

    @Query("SELECT * FROM TvMediaMetaData WHERE id = :id")
    List<TvMediaMetaData> getById(String id);

    @Query("SELECT * FROM TvMediaMetaData WHERE collectionId = :collectionId")
    List<TvMediaMetaData> getByCollectionId(String collectionId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(TvMediaMetaData... metaData);

    @Query("DELETE FROM TvMediaMetaData")
    void deleteAll();
}
