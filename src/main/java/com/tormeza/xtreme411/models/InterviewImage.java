package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One extra picture, filled by Gson and passed through a Parcel. The path is relative to the site
 * base URL.
 */
public class InterviewImage implements Parcelable {

    // region Properties
    @SerializedName("file_resized_path")
    private String fileResizedPath;
    // endregion Properties

    public InterviewImage() {
    }

    public InterviewImage(Parcel source) {
        fileResizedPath = source.readString();
    }

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getFileResizedPath());
    }

    public static final Parcelable.Creator<InterviewImage> CREATOR = new Parcelable.Creator<InterviewImage>() {
        @Override
        public InterviewImage createFromParcel(Parcel source) {
            return new InterviewImage(source);
        }

        @Override
        public InterviewImage[] newArray(int size) {
            return new InterviewImage[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public String getFileResizedPath() {
        return fileResizedPath;
    }
    // endregion Getters/Setters
}
