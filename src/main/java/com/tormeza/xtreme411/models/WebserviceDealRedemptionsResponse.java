/*
 * Holds the list of deal redemptions returned by the web service and lets it travel as a Parcel.
 * The Parcel constructor reads the list in the same typed-list format that writeToParcel writes.
 * The two must stay in step for an object to be rebuilt intact.
 */
package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WebserviceDealRedemptionsResponse implements Parcelable {

    /**
     * Starts as an empty list so the Parcel constructor can fill it in place; setItems swaps in a
     * different list object.
     */
    private List<DealRedemption> items = new ArrayList<>(0);

    public WebserviceDealRedemptionsResponse(Parcel in) {
        // Each element is rebuilt through DealRedemption.CREATOR, so that class must parcel itself
        // in a matching way.
        in.readTypedList(items, DealRedemption.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(getItems());
    }

    public static final Creator<WebserviceDealRedemptionsResponse> CREATOR = new Creator<WebserviceDealRedemptionsResponse>() {
        @Override
        public WebserviceDealRedemptionsResponse createFromParcel(Parcel in) {
            return new WebserviceDealRedemptionsResponse(in);
        }

        @Override
        public WebserviceDealRedemptionsResponse[] newArray(int size) {
            return new WebserviceDealRedemptionsResponse[size];
        }
    };

    public List<DealRedemption> getItems() {
        return items;
    }

    public void setItems(List<DealRedemption> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "WebserviceDealRedemptionsResponse{" +
                "items=" + items +
                '}';
    }
}
