/*
 * Carries, as a Parcelable, the branding and support settings of the user screens, lists of early
 * programs and help videos, and two feature switches. Values enter only through createFromParcel,
 * since there are no setters. writeToParcel and createFromParcel must visit the eleven fields in
 * one order: a Parcel holds no names, so one shifted step misreads every later field.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class UiData implements Parcelable {
    private boolean enabled;
    private String logoUrl;
    private String supportContactNumber;
    private String supportEmail;
    private String faqUrl;
    private String userManualUrl;
    private String tcUrl;
    private List<EarlyProgramItem> earlyPrograms;
    private List<HelpVideo> helpVideos;
    private boolean allowUserToDisableStatusReport;
    private boolean showViaChannelsApi;

    public boolean isEnabled() {
        return enabled;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getSupportContactNumber() {
        return supportContactNumber;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getFaqUrl() {
        return faqUrl;
    }

    public String getUserManualUrl() {
        return userManualUrl;
    }

    public String getTcUrl() {
        return tcUrl;
    }

    public List<EarlyProgramItem> getEarlyPrograms() {
        return earlyPrograms;
    }

    public List<HelpVideo> getHelpVideos() {
        return helpVideos;
    }

    public boolean isAllowUserToDisableStatusReport() {
        return allowUserToDisableStatusReport;
    }

    public boolean isShowViaChannelsApi() {
        return showViaChannelsApi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBoolean(enabled);
        dest.writeString(logoUrl);
        dest.writeString(supportContactNumber);
        dest.writeString(supportEmail);
        dest.writeString(faqUrl);
        dest.writeString(userManualUrl);
        dest.writeString(tcUrl);
        // writeTypedList writes -1 for a null list, and createTypedArrayList reads that back as
        // null. A missing list therefore survives the round trip as null rather than becoming
        // empty.
        dest.writeTypedList(earlyPrograms);
        dest.writeTypedList(helpVideos);
        dest.writeBoolean(allowUserToDisableStatusReport);
        dest.writeBoolean(showViaChannelsApi);
    }

    public static final Creator<UiData> CREATOR = new Creator<UiData>() {
        @Override
        public UiData createFromParcel(Parcel in) {
            UiData uiData = new UiData();
            uiData.enabled = in.readBoolean();
            uiData.logoUrl = in.readString();
            uiData.supportContactNumber = in.readString();
            uiData.supportEmail = in.readString();
            uiData.faqUrl = in.readString();
            uiData.userManualUrl = in.readString();
            uiData.tcUrl = in.readString();
            // Each element is rebuilt through its own CREATOR. An element type whose writing and
            // reading disagree would shift the two booleans read after the lists.
            uiData.earlyPrograms = in.createTypedArrayList(EarlyProgramItem.CREATOR);
            uiData.helpVideos = in.createTypedArrayList(HelpVideo.CREATOR);
            // These two booleans come last on both sides, so a new field must go at the same
            // position in writeToParcel and here.
            uiData.allowUserToDisableStatusReport = in.readBoolean();
            uiData.showViaChannelsApi = in.readBoolean();
            return uiData;
        }

        @Override
        public UiData[] newArray(int size) {
            return new UiData[size];
        }
    };
}
