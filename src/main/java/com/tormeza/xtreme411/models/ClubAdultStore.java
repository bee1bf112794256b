/*
 * Holds one club or adult store as Gson fills it from the web service and as it travels between
 * screens in a Parcel. The Parcel constructor reads seventeen strings and four typed lists in
 * exactly the order writeToParcel writes them, so a new field must be added to both at the same
 * position. Favorite state lives outside the object in a private SharedPreferences file keyed by
 * id, read and written directly by isFavorite and setIsFavorite. loadMainImage hands the logo
 * download to ImageLoader without keeping the bitmap.
 */
package com.tormeza.xtreme411.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.BaseAdapter;

import com.google.gson.annotations.SerializedName;
import com.tormeza.xtreme411.ImageLoader;
import com.tormeza.xtreme411.ImageLoaderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Club or adult store filled by Gson and passed through a Parcel. Favorites are the keys (ids) of
 * the "ClubAdultStoreFavorites" preferences, which the list screen sends as favorites[].
 */
public class ClubAdultStore implements Parcelable {

    // region Variables
    private static final String PREFS_FAVORITES = "ClubAdultStoreFavorites";
    // endregion Variables

    // region Properties
    private String id;
    private String name;
    private String details;
    private String phone;
    private String street;
    private String city;
    private String state;
    private String latitude;
    private String longitude;
    /**
     * isPremium and isPreferred stay as the strings the service sends; nothing here turns them
     * into booleans.
     */
    @SerializedName("is_premium")
    private String isPremium;
    @SerializedName("is_preferred")
    private String isPreferred;
    @SerializedName("logo_original_url")
    private String logoOriginalUrl;
    @SerializedName("twitter_url")
    private String twitterUrl;
    @SerializedName("instagram_url")
    private String instagramUrl;
    @SerializedName("instagram_app_url")
    private String instagramAppUrl;
    @SerializedName("facebook_url")
    private String facebookUrl;
    @SerializedName("snapchat_url")
    private String snapchatUrl;
    /**
     * The lists start empty rather than null because readTypedList in the Parcel constructor fills
     * an existing list and needs one to be there.
     */
    private List<ClubAdultStoreImage> images = new ArrayList<ClubAdultStoreImage>(0);
    private List<Event> events = new ArrayList<Event>(0);
    private List<Deal> deals = new ArrayList<Deal>(0);
    private List<Career> careers = new ArrayList<Career>(0);
    // endregion Properties

    public ClubAdultStore() {
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public ClubAdultStore(Parcel source) {
        id = source.readString();
        name = source.readString();
        details = source.readString();
        phone = source.readString();
        street = source.readString();
        city = source.readString();
        state = source.readString();
        latitude = source.readString();
        longitude = source.readString();
        isPremium = source.readString();
        isPreferred = source.readString();
        logoOriginalUrl = source.readString();
        twitterUrl = source.readString();
        instagramUrl = source.readString();
        instagramAppUrl = source.readString();
        facebookUrl = source.readString();
        snapchatUrl = source.readString();
        // readTypedList clears each list and adds items built by the given CREATOR, so the lists
        // must be read in the written order: images, events, deals, careers.
        source.readTypedList(images, ClubAdultStoreImage.CREATOR);
        source.readTypedList(events, Event.CREATOR);
        source.readTypedList(deals, Deal.CREATOR);
        source.readTypedList(careers, Career.CREATOR);
    }

    public String getAnalyticsScreenName() {
        // For name "Velvet" and id "12" this gives "Club/Adult Store - Velvet (12)"; a null name
        // or id shows as "null" through string concatenation.
        return "Club/Adult Store" + " - " + getName() + " (" + getId() + ")";
    }

    // region Favorites
    public boolean isFavorite(Context context) {
        // Only the presence of the id key counts; the stored boolean value is never read.
        return context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE).contains(getId());
    }

    public void setIsFavorite(boolean isFavorite, Context context) {
        if (isFavorite) {
            // commit writes to storage on the calling thread before returning.
            context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE).edit().putBoolean(getId(), true).commit();
        } else {
            // Unfavoriting removes the key rather than storing false, because isFavorite tests
            // only whether the key exists.
            context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE).edit().remove(getId()).commit();
        }
    }
    // endregion Favorites

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and the matching readString returns null, so fields the service
        // left out survive the round trip.
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getDetails());
        dest.writeString(getPhone());
        dest.writeString(getStreet());
        dest.writeString(getCity());
        dest.writeString(getState());
        dest.writeString(getLatitude());
        dest.writeString(getLongitude());
        dest.writeString(getIsPremium());
        dest.writeString(getIsPreferred());
        dest.writeString(getLogoOriginalUrl());
        dest.writeString(getTwitterUrl());
        dest.writeString(getInstagramUrl());
        dest.writeString(getInstagramAppUrl());
        dest.writeString(getFacebookUrl());
        dest.writeString(getSnapchatUrl());
        // Each list is written as a count followed by each item's own writeToParcel output, which
        // the constructor reads back in the same order.
        dest.writeTypedList(getImages());
        dest.writeTypedList(getEvents());
        dest.writeTypedList(getDeals());
        dest.writeTypedList(getCareers());
    }

    /**
     * Event reads its store back through readParcelable with this class's loader, which finds this
     * CREATOR field to rebuild it.
     */
    public static final Parcelable.Creator<ClubAdultStore> CREATOR = new Parcelable.Creator<ClubAdultStore>() {
        @Override
        public ClubAdultStore createFromParcel(Parcel source) {
            return new ClubAdultStore(source);
        }

        @Override
        public ClubAdultStore[] newArray(int size) {
            return new ClubAdultStore[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public String getPhone() {
        return phone;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getIsPremium() {
        return isPremium;
    }

    public String getIsPreferred() {
        return isPreferred;
    }

    public String getLogoOriginalUrl() {
        return logoOriginalUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public String getInstagramAppUrl() {
        return instagramAppUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getSnapchatUrl() {
        return snapchatUrl;
    }

    public List<ClubAdultStoreImage> getImages() {
        return images;
    }

    public List<Event> getEvents() {
        return events;
    }

    /**
     * setEvents and setDeals replace the list reference, and the new list is what writeToParcel
     * sends next.
     */
    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public List<Deal> getDeals() {
        return deals;
    }

    public void setDeals(List<Deal> deals) {
        this.deals = deals;
    }

    public List<Career> getCareers() {
        return careers;
    }
    // endregion Getters/Setters

    /**
     * Loads logoOriginalUrl through ImageLoader; the bitmap is only handed to the listener.
     */
    public void loadMainImage(ImageLoaderListener imageLoader, BaseAdapter adapter) {
        // When logoOriginalUrl is null no download starts and the listener is never called;
        // otherwise it is called only if the bitmap decodes.
        ImageLoader.loadSiteImage(getLogoOriginalUrl(), imageLoader, adapter);
    }
}
