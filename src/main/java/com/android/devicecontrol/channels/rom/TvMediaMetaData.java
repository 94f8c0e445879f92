package com.android.devicecontrol.channels.rom;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A help video shown in a channel; its id is the help video's id, the last segment of its deep link.
 */
@Entity
public class TvMediaMetaData {

    @PrimaryKey
    @NonNull
    public String id = "";
    public String collectionId;
    public String title;
    public String contentUrl;
    public String thumbnailUrl;

    @NonNull
    @Override
    public String toString() {
        return "TvMediaMetaData{id=" + id + ", collectionId=" + collectionId + ", title=" + title
                + ", contentUrl=" + contentUrl + ", thumbnailUrl=" + thumbnailUrl + "}";
    }
}
