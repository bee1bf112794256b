package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One redemption of a deal by the customer, filled by Gson and passed through a Parcel.
 */
public class DealRedemption implements Parcelable {

    // region Properties
    private String id;
    private Deal deal;
    @SerializedName("date_created")
    private String dateCreated; // y-M-d H:m:s
    // endregion Properties

    public DealRedemption() {
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public DealRedemption(Parcel source) {
        id = source.readString();
        deal = source.readParcelable(Deal.class.getClassLoader());
        dateCreated = source.readString();
    }

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeParcelable(getDeal(), 0);
        dest.writeString(getDateCreated());
    }

    public static final Parcelable.Creator<DealRedemption> CREATOR = new Parcelable.Creator<DealRedemption>() {
        @Override
        public DealRedemption createFromParcel(Parcel source) {
            return new DealRedemption(source);
        }

        @Override
        public DealRedemption[] newArray(int size) {
            return new DealRedemption[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public String getId() {
        return id;
    }

    public Deal getDeal() {
        return deal;
    }

    public String getDateCreated() {
        return dateCreated;
    }
    // endregion Getters/Setters
}
