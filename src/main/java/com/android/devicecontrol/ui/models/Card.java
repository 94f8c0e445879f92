/*
 * A card item with its text, image references, dialog texts and type codes, filled from JSON
 * through Gson names or through one of several constructors. It travels between components as a
 * Parcelable. Fields are written to the Parcel in a fixed order and read back in that same order.
 */
package com.android.devicecontrol.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Representation of a card.
 */
public class Card implements Parcelable{

    /**
     * cardType values. Fields default to 0, so a card whose constructor does not set cardType is
     * CARD_TYPE_DEFAULT.
     */
    public static final int CARD_TYPE_DEFAULT = 0;
    public static final int CARD_TYPE_EASY_ACCESS = 1;
    public static final int CARD_TYPE_VIDEO = 2;

    /**
     * The annotation has SOURCE retention and no members, so it only labels parameters in source;
     * nothing checks the values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CardType {
    }

    public static final int CARD_CONTACTS_EMAIL = 1;
    public static final int CARD_INFO_FAQ = 2;
    public static final int CARD_INFO_MANUAL = 3;
    public static final int CARD_TERMS_CONDITIONDS = 4;
    public static final int CARD_VIDEO = 5;
    public static final int CARD_DEVICE_STATUS = 6;
    public static final int CARD_APP_USAGE = 7;
    public static final int CARD_DEVICE_INFO = 8;
    public static final int CARD_UNLOCK = 9;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CardInfo {
    }

    /**
     * This is also the value cardInfo keeps (0) when a constructor does not set it, so such a card
     * counts as CARD_CONTACTS_CALL.
     */
    public static final int CARD_CONTACTS_CALL = 0;

    /**
     * Category codes; an unset category is 0, which is CATEGORY_CONTACTS.
     */
    public static final int CATEGORY_CONTACTS = 0;
    public static final int CATEGORY_EARLY_ACCESS = 1;
    public static final int CATEGORY_INFO = 2;
    public static final int CATEGORY_TERMS_AND_CONDITIONS = 3;
    public static final int CATEGORY_VIDEO_TUTORIALS = 4;
    public static final int CATEGORY_PRIVACY = 5;


    @Retention(RetentionPolicy.SOURCE)
    public @interface CardCategories {
    }

    /**
     * Gson fills annotated fields from the named JSON keys; unannotated fields follow the naming
     * policy of whatever Gson instance parses the data.
     */
    @SerializedName("title")
    public String title;

    /**
     * JSON key "localImageResource" maps here; it holds a resource name such as "ic_call".
     */
    @SerializedName("localImageResource")
    public String drawableResource;
    public boolean isSelected;

    /**
     * JSON key "card" maps to the card image URL.
     */
    @SerializedName("card")
    public String urlCardImage;

    @SerializedName("source")
    public String source;
    public String dialogTitle;
    public String dialogSubtitle1;
    public String dialogSubtitle2;
    public int id;

    @SerializedName("subtitle")
    public String subTitle;

    public int category;

    public int cardType;

    public int cardInfo;

    public String clearTitle;

    public String qrCodeValue;

    public String pairedCode;

    public Card(@CardType int cardType, String title, String drawableResource, int category) {
        this.title = title;
        this.drawableResource = drawableResource;
        this.cardType = cardType;
        this.category = category;

    }

    public Card(int cardType) {

    }

    /**
     * urlPhoto goes into drawableResource, the same field that holds local resource names.
     */
    public Card(String title, String urlPhoto) {
        this.title = title;
        this.drawableResource = urlPhoto;
    }

    public Card(String title, String urlPhoto, boolean selected, String dialogTitle,
                String dialogSubtitle1, String dialogSubtitle2, int category, String subTitle) {
        this.title = title;
        this.drawableResource = urlPhoto;
        this.isSelected = selected;
        this.dialogTitle = dialogTitle;
        this.dialogSubtitle1 = dialogSubtitle1;
        this.dialogSubtitle2 = dialogSubtitle2;
        this.category = category;
        this.subTitle = subTitle;
    }

    public Card(@CardType int cardType, String title, String urlPhoto, String dialogTitle,
                String dialogSubtitle1, String dialogSubtitle2, int category, @CardInfo int cardInfo) {
        this.title = title;
        this.drawableResource = urlPhoto;
        this.dialogTitle = dialogTitle;
        this.dialogSubtitle1 = dialogSubtitle1;
        this.dialogSubtitle2 = dialogSubtitle2;
        this.category = category;
        this.cardType = cardType;
        this.cardInfo = cardInfo;

    }

    public Card(@CardType int cardType, String title, String drawableResource, int category, int cardInfo) {
        this.title = title;
        this.drawableResource = drawableResource;
        this.category = category;
        this.cardType = cardType;
        this.cardInfo = cardInfo;

    }

    public Card(@CardType int cardType, String title, String localCardResource, String source,
                String urlCardImage, int category, @CardInfo int cardInfo) {

        this.title = title;
        this.drawableResource = localCardResource;
        this.category = category;
        this.cardType = cardType;
        this.cardInfo = cardInfo;
        this.urlCardImage = urlCardImage;
        this.source = source;
    }

    /**
     * Reads must follow writeToParcel exactly: eight strings, with the byte for isSelected after
     * the second string, then clearTitle and the cardInfo int last. Any field added must be added
     * at the same position in both.
     */
    protected Card(Parcel in) {
        title = in.readString();
        drawableResource = in.readString();
        isSelected = in.readByte() != 0;
        dialogTitle = in.readString();
        dialogSubtitle1 = in.readString();
        dialogSubtitle2 = in.readString();
        urlCardImage = in.readString();
        source = in.readString();
        subTitle = in.readString();
        clearTitle = in.readString();
        cardInfo = in.readInt();
    }

    /**
     * Required by Parcelable, so Parcel methods such as createTypedArrayList can rebuild cards.
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    @Override
    public String toString() {
        return "Card{" +
                "title='" + title + '\'' +
                ", drawableResource='" + drawableResource + '\'' +
                ", isSelected=" + isSelected +
                ", urlCardImage='" + urlCardImage + '\'' +
                ", source='" + source + '\'' +
                ", dialogTitle='" + dialogTitle + '\'' +
                ", dialogSubtitle1='" + dialogSubtitle1 + '\'' +
                ", dialogSubtitle2='" + dialogSubtitle2 + '\'' +
                ", id=" + id +
                ", subTitle='" + subTitle + '\'' +
                ", category=" + category +
                ", cardType=" + cardType +
                ", cardInfo=" + cardInfo +
                ", clearTitle='" + clearTitle + '\'' +
                ", qrCodeValue='" + qrCodeValue + '\'' +
                ", pairedCode='" + pairedCode + '\'' +
                '}';
    }

    /**
     * 0 because a card holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(drawableResource);
        // A boolean is written as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(dialogTitle);
        dest.writeString(dialogSubtitle1);
        dest.writeString(dialogSubtitle2);
        dest.writeString(urlCardImage);
        dest.writeString(source);
        dest.writeString(subTitle);
        dest.writeString(clearTitle);
        dest.writeInt(cardInfo);
    }
}
