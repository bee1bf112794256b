package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of events from the web service. nextPage comes from "next_page" and is 0 on the last page
 * or when absent.
 */
public class WebserviceEventResponse implements Parcelable {

    // region Properties
    @SerializedName("next_page")
    private int nextPage;
    private List<Event> items = new ArrayList<Event>(0);
    // endregion Properties

    // region Parcelable
    public WebserviceEventResponse(Parcel source) {
        // Same order as writeToParcel: the int first, then the typed list.
        nextPage = source.readInt();
        source.readTypedList(items, Event.CREATOR);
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

    public static final Parcelable.Creator<WebserviceEventResponse> CREATOR = new Parcelable.Creator<WebserviceEventResponse>() {
        @Override
        public WebserviceEventResponse createFromParcel(Parcel source) {
            return new WebserviceEventResponse(source);
        }

        @Override
        public WebserviceEventResponse[] newArray(int size) {
            return new WebserviceEventResponse[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public int getNextPage() {
        return nextPage;
    }

    public List<Event> getItems() {
        return items;
    }
    // endregion Getters/Setters
}
