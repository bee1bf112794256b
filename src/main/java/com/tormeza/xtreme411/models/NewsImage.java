package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One extra picture, filled by Gson and passed through a Parcel. The path is relative to the site
 * base URL.
 */
public class NewsImage implements Parcelable {

    // region Properties
    @SerializedName("file_original_path")
    private String fileOriginalPath;
    // endregion Properties

    public NewsImage() {
    }

    public NewsImage(Parcel source) {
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

    public static final Parcelable.Creator<NewsImage> CREATOR = new Parcelable.Creator<NewsImage>() {
        @Override
        public NewsImage createFromParcel(Parcel source) {
            return new NewsImage(source);
        }

        @Override
        public NewsImage[] newArray(int size) {
            return new NewsImage[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public String getFileOriginalPath() {
        return fileOriginalPath;
    }
    // endregion Getters/Setters
}
