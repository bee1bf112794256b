/*
 * Holds one page of club adult store results from the web service. Gson fills nextPage from
 * next_page and items from the JSON array. The object also travels as a Parcelable: it writes the
 * page number, then the list, whose elements are rebuilt with ClubAdultStore.CREATOR.
 */
package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WebserviceClubAdultStoreResponse implements Parcelable {

    // region Properties
    @SerializedName("next_page")
    private int nextPage;

    /**
     * Initialized empty so readTypedList in the Parcel constructor has a list to fill.
     */
    private List<ClubAdultStore> items = new ArrayList<ClubAdultStore>(0);
    // endregion Properties

    // region Parcelable
    public WebserviceClubAdultStoreResponse(Parcel source) {
        // Must read in the order writeToParcel writes: the int, then the typed list.
        setNextPage(source.readInt());
        source.readTypedList(items, ClubAdultStore.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getNextPage());
        // getItems is written as is; each element is parceled by its own writeToParcel.
        dest.writeTypedList(getItems());
    }

    public static final Parcelable.Creator<WebserviceClubAdultStoreResponse> CREATOR = new Parcelable.Creator<WebserviceClubAdultStoreResponse>() {
        @Override
        public WebserviceClubAdultStoreResponse createFromParcel(Parcel source) {
            return new WebserviceClubAdultStoreResponse(source);
        }

        @Override
        public WebserviceClubAdultStoreResponse[] newArray(int size) {
            return new WebserviceClubAdultStoreResponse[size];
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

    public List<ClubAdultStore> getItems() {
        return items;
    }

    public void setItems(List<ClubAdultStore> items) {
        this.items = items;
    }
    // endregion Getters/Setters
}
