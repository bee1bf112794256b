package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of news items from the web service. nextPage comes from "next_page" and is 0 on the last page
 * or when absent.
 */
public class WebserviceNewsResponse implements Parcelable {

    // region Properties
    @SerializedName("next_page")
    private int nextPage;
    private List<News> items = new ArrayList<News>(0);
    // endregion Properties

    // region Parcelable
    public WebserviceNewsResponse(Parcel source) {
        // Same order as writeToParcel: the int first, then the typed list.
        nextPage = source.readInt();
        source.readTypedList(items, News.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getNextPage());
        dest.writeTypedList(getItems());
    }

    public static final Parcelable.Creator<WebserviceNewsResponse> CREATOR = new Parcelable.Creator<WebserviceNewsResponse>() {
        @Override
        public WebserviceNewsResponse createFromParcel(Parcel source) {
            return new WebserviceNewsResponse(source);
        }

        @Override
        public WebserviceNewsResponse[] newArray(int size) {
            return new WebserviceNewsResponse[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public int getNextPage() {
        return nextPage;
    }

    public List<News> getItems() {
        return items;
    }
    // endregion Getters/Setters
}
