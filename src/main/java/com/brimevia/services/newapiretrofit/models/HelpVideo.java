/*
 * Holds id, name, url and thumbnailUrl strings, read through getters and moved between components
 * as a Parcelable whose fields are filled only in createFromParcel.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class HelpVideo implements Parcelable {
    private String id;
    private String name;
    private String url;
    private String thumbnailUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All four fields are strings, so if this write order and the read order in
        // createFromParcel drift apart nothing fails; values land in the wrong field, for example
        // url ending up in name. A null string passes through the parcel as null.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(thumbnailUrl);
    }

    public static final Creator<HelpVideo> CREATOR = new Creator<HelpVideo>() {
        @Override
        public HelpVideo createFromParcel(Parcel in) {
            HelpVideo helpVideo = new HelpVideo();
            helpVideo.id = in.readString();
            helpVideo.name = in.readString();
            helpVideo.url = in.readString();
            helpVideo.thumbnailUrl = in.readString();
            return helpVideo;
        }

        @Override
        public HelpVideo[] newArray(int size) {
            return new HelpVideo[size];
        }
    };
}
