/*
 * Wraps one page of career results from the web service. Gson fills nextPage from next_page and
 * items from the JSON array. The same data travels between components as a Parcelable, with the
 * page number first and then the typed list of Career objects.
 */
package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WebserviceCareerResponse implements Parcelable {

    // region Properties
    @SerializedName("next_page")
    private int nextPage;

    /**
     * Starts as an empty list so the Parcel constructor has a list for readTypedList to fill.
     */
    private List<Career> items = new ArrayList<Career>(0);
    // endregion Properties

    // region Parcelable
    public WebserviceCareerResponse(Parcel source) {
        // Read order mirrors writeToParcel: the int first, then the list rebuilt element by
        // element with Career.CREATOR.
        setNextPage(source.readInt());
        source.readTypedList(items, Career.CREATOR);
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

    public static final Parcelable.Creator<WebserviceCareerResponse> CREATOR = new Parcelable.Creator<WebserviceCareerResponse>() {
        @Override
        public WebserviceCareerResponse createFromParcel(Parcel source) {
            return new WebserviceCareerResponse(source);
        }

        @Override
        public WebserviceCareerResponse[] newArray(int size) {
            return new WebserviceCareerResponse[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public int getNextPage() {
        return nextPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public List<Career> getItems() {
        return items;
    }

    public void setItems(List<Career> items) {
        this.items = items;
    }
    // endregion Getters/Setters
}
