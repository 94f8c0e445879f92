/*
 * Carries a video's source path and title between activities as a Parcelable. writeToParcel writes
 * both strings, and the Parcel constructor reads them back in the same order. CREATOR is what
 * Android uses to rebuild the object from an intent extra.
 */
package com.android.devicecontrol.ui.videosection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The video PlayVideoActivity plays: where it is and its title.
 */
public class MediaMetaData implements Parcelable {

    private String mediaSourcePath;
    private String mediaTitle;

    public MediaMetaData() {
    }

    /**
     * Fields must be read in the order writeToParcel writes them, so any new field has to be added
     * to both places in step.
     */
    protected MediaMetaData(Parcel in) {
        mediaSourcePath = in.readString();
        mediaTitle = in.readString();
    }

    /**
     * Android looks CREATOR up by this exact public static name when it unparcels the object.
     */
    public static final Creator<MediaMetaData> CREATOR = new Creator<MediaMetaData>() {
        @Override
        public MediaMetaData createFromParcel(Parcel in) {
            return new MediaMetaData(in);
        }

        @Override
        public MediaMetaData[] newArray(int size) {
            return new MediaMetaData[size];
        }
    };

    public String getMediaSourcePath() {
        return mediaSourcePath;
    }

    public void setMediaSourcePath(String mediaSourcePath) {
        this.mediaSourcePath = mediaSourcePath;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaSourcePath);
        dest.writeString(mediaTitle);
    }
}
