/*
 * Pairs a numeric id with a name, exposes both through getters and travels between components as a
 * Parcelable. The shown code fills the fields only when an instance is read back from a parcel.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EarlyProgramItem implements Parcelable {
    private int id; // release cycle id
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int goes first and the string second; createFromParcel reads in this same order, so
        // the two methods must change together.
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<EarlyProgramItem> CREATOR = new Creator<EarlyProgramItem>() {
        @Override
        public EarlyProgramItem createFromParcel(Parcel in) {
            EarlyProgramItem earlyProgramItem = new EarlyProgramItem();
            earlyProgramItem.id = in.readInt();
            earlyProgramItem.name = in.readString();
            return earlyProgramItem;
        }

        @Override
        public EarlyProgramItem[] newArray(int size) {
            return new EarlyProgramItem[size];
        }
    };
}
