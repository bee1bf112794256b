/*
 * Holds one page of deals from the web service, along with the page number to request next, and
 * lets it travel as a Parcel. writeToParcel writes the page number first and then the typed list
 * of deals. The Parcel constructor reads them back in that same order, so a change to one of them
 * needs the same change in the other.
 */
package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WebserviceDealResponse implements Parcelable {

    /**
     * Gson fills this field from the JSON key next_page rather than from the field name.
     */
    @SerializedName("next_page")
    private int nextPage;
    private List<Deal> items = new ArrayList<>(0);

    public WebserviceDealResponse(Parcel in) {
        // The int must be read before the list, because that is the order writeToParcel writes
        // them; reading in another order would misread the Parcel.
        setNextPage(in.readInt());
        in.readTypedList(items, Deal.CREATOR);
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

    public static final Creator<WebserviceDealResponse> CREATOR = new Creator<WebserviceDealResponse>() {
        @Override
        public WebserviceDealResponse createFromParcel(Parcel in) {
            return new WebserviceDealResponse(in);
        }

        @Override
        public WebserviceDealResponse[] newArray(int size) {
            return new WebserviceDealResponse[size];
        }
    };

    public int getNextPage() {
        return nextPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public List<Deal> getItems() {
        return items;
    }

    public void setItems(List<Deal> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "WebserviceDealResponse{" +
                "nextPage=" + nextPage +
                ", items=" + items +
                '}';
    }
}
