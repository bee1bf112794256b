/*
 * Holds one page of interviews from the web service, along with the page number to request next,
 * and lets it travel as a Parcel. The next page is written as an int and then followed by the
 * interviews as a typed list. The Parcel constructor reads the two back in that same order, and
 * each interview is built through Interview.CREATOR.
 */
package com.tormeza.xtreme411.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WebserviceInterviewResponse implements Parcelable {

    /**
     * Gson fills this from the JSON key next_page.
     */
    @SerializedName("next_page")
    private int nextPage;
    private List<Interview> items = new ArrayList<>(0);

    public WebserviceInterviewResponse(Parcel in) {
        // The read order, int then list, has to match writeToParcel.
        setNextPage(in.readInt());
        in.readTypedList(items, Interview.CREATOR);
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

    public static final Creator<WebserviceInterviewResponse> CREATOR = new Creator<WebserviceInterviewResponse>() {
        @Override
        public WebserviceInterviewResponse createFromParcel(Parcel in) {
            return new WebserviceInterviewResponse(in);
        }

        @Override
        public WebserviceInterviewResponse[] newArray(int size) {
            return new WebserviceInterviewResponse[size];
        }
    };

    public int getNextPage() {
        return nextPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public List<Interview> getItems() {
        return items;
    }

    public void setItems(List<Interview> items) {
        this.items = items;
    }
}
