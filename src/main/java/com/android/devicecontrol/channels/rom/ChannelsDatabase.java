package com.android.devicecontrol.channels.rom;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The help-videos channel and its content. One shared instance until someone closes it; the next
 * getInstance then builds a new one.
 */
@Database(entities = {TvMediaCollection.class, TvMediaMetaData.class}, version = 1, exportSchema = false)
public abstract class ChannelsDatabase extends RoomDatabase {

    private static ChannelsDatabase instance;

    public abstract TvMediaCollectionDAO tvMediaCollectionDAO();

    public abstract TvMediaMetaDataDAO tvMediaMetaDataDAO();

    public static synchronized ChannelsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), ChannelsDatabase.class,
                    "database-channels").build();
        }
        return instance;
    }

    @Override
    public void close() {
        synchronized (ChannelsDatabase.class) {
            if (instance == this) {
                instance = null;
            }
        }
        super.close();
    }
}
