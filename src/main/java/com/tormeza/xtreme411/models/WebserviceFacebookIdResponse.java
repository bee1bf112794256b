package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The numeric Facebook profile id behind a venue's Facebook page URL, used for the fb:// link.
 */
public class WebserviceFacebookIdResponse implements Parcelable {

    // region Properties
    private String id;
    // endregion Properties

    // region Parcelable
    public WebserviceFacebookIdResponse(Parcel source) {
        id = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
    }

    public static final Parcelable.Creator<WebserviceFacebookIdResponse> CREATOR = new Parcelable.Creator<WebserviceFacebookIdResponse>() {
        @Override
        public WebserviceFacebookIdResponse createFromParcel(Parcel source) {
            return new WebserviceFacebookIdResponse(source);
        }

        @Override
        public WebserviceFacebookIdResponse[] newArray(int size) {
            return new WebserviceFacebookIdResponse[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public String getId() {
        return id;
    }
    // endregion Getters/Setters
}
