/*
 * A titled row of cards, filled from JSON (keys "title" and "cards") or by its constructor. It is
 * passed as a Parcelable whose cards go through Card's own Parcel format.
 */
package com.android.devicecontrol.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HelpRow implements Parcelable {

    @SerializedName("title")
    public String title;

    @SerializedName("cards")
    public List<Card> cardList;

    public HelpRow(String title, List<Card> cardList) {
        this.title = title;
        this.cardList = cardList;
    }

    protected HelpRow(Parcel in) {
        title = in.readString();
        // Must mirror writeTypedList below; a null list written as such is read back as null.
        cardList = in.createTypedArrayList(Card.CREATOR);
    }

    public static final Creator<HelpRow> CREATOR = new Creator<HelpRow>() {
        @Override
        public HelpRow createFromParcel(Parcel in) {
            return new HelpRow(in);
        }

        @Override
        public HelpRow[] newArray(int size) {
            return new HelpRow[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // Each card is written through Card.writeToParcel, after the title, matching the read
        // order above.
        dest.writeTypedList(cardList);
    }
}
