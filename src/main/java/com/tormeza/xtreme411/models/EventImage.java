package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One extra picture, filled by Gson and passed through a Parcel. The path is relative to the site
 * base URL.
 */
public class EventImage implements Parcelable {

    // region Properties
    @SerializedName("file_original_path")
    private String fileOriginalPath;
    // endregion Properties

    public EventImage() {
    }

    public EventImage(Parcel source) {
        fileOriginalPath = source.readString();
    }

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getFileOriginalPath());
    }

    public static final Parcelable.Creator<EventImage> CREATOR = new Parcelable.Creator<EventImage>() {
        @Override
        public EventImage createFromParcel(Parcel source) {
            return new EventImage(source);
        }

        @Override
        public EventImage[] newArray(int size) {
            return new EventImage[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public String getFileOriginalPath() {
        return fileOriginalPath;
    }
    // endregion Getters/Setters
}
