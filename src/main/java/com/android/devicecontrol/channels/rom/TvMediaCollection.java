package com.android.devicecontrol.channels.rom;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A home-screen channel; its id is the channel_name string.
 */
@Entity
public class TvMediaCollection {

    @PrimaryKey
    @NonNull
    public String id = "";
    public String title;
    public String description;
}
