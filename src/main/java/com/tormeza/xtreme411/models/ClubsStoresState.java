package com.tormeza.xtreme411.models;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A state of the local states list, e.g. ("Texas", "TX"). The abbreviation is what the web
 * service filters on.
 */
@SuppressLint("DefaultLocale")
public class ClubsStoresState implements Parcelable {

    // region Properties
    private String name;
    private String abbreviation;
    // endregion Properties

    public ClubsStoresState(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    public ClubsStoresState(Parcel source) {
        name = source.readString();
        abbreviation = source.readString();
    }

    /**
     * True when the name or the abbreviation contains the query, ignoring case. An empty query
     * matches every state.
     */
    public boolean matchesSearchQuery(String query) {
        String q = query.trim().toLowerCase();
        return getName().toLowerCase().contains(q) || getAbbreviation().toLowerCase().contains(q);
    }

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getAbbreviation());
    }

    public static final Parcelable.Creator<ClubsStoresState> CREATOR = new Parcelable.Creator<ClubsStoresState>() {
        @Override
        public ClubsStoresState createFromParcel(Parcel source) {
            return new ClubsStoresState(source);
        }

        @Override
        public ClubsStoresState[] newArray(int size) {
            return new ClubsStoresState[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }
    // endregion Getters/Setters
}
