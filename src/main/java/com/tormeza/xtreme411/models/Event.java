/*
 * Holds one event as parsed from the web service's JSON, together with its venue and extra
 * pictures, and rebuilds it from a Parcel in the same field order that writeToParcel uses. The
 * date text for list cells is built by Deal's static helper, so the event only supplies its
 * recurrence type, start and end strings and weekday mask. Favorite state is kept outside the
 * object, in a private SharedPreferences file keyed by id, and each call reads or writes that file
 * directly. Icon and main bitmaps are downloaded on demand through ImageLoader and held in soft
 * references, so the garbage collector may clear them and a later get() can return null again.
 */
package com.tormeza.xtreme411.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.BaseAdapter;

import com.google.gson.annotations.SerializedName;
import com.tormeza.xtreme411.ImageLoader;
import com.tormeza.xtreme411.ImageLoaderListener;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Event model filled by Gson and passed through a Parcel. Its recurrence fields drive the date
 * text built by getCellIntervalDate, as for Deal. Favorites are the keys (ids) of the
 * "EventFavorites" preferences, which the list screen sends as favorites[].
 */
@SuppressLint("DefaultLocale")
public class Event implements Parcelable {

    // region Variables
    private static final String PREFS_FAVORITES = "EventFavorites";
    /**
     * Starts as an empty reference rather than null, so getMainImage().get() returns null before
     * any load instead of throwing. Both the no-arg constructor, which Gson uses, and the Parcel
     * constructor run this initializer.
     */
    private transient SoftReference<Bitmap> mainImage = new SoftReference<Bitmap>(null); // transient: Not in gson Serialization
    private transient SoftReference<Bitmap> iconImage = new SoftReference<Bitmap>(null); // transient: Not in gson Serialization
    // endregion Variables

    // region Properties
    private String id;
    private String name;
    private String details;
    @SerializedName("date_start")
    private String dateStart;
    @SerializedName("date_end")
    private String dateEnd;
    /**
     * Bit mask of weekdays. For example, an event every Monday and Friday holds 0x01 | 0x10 =
     * 0x11, which is 17.
     */
    @SerializedName("weekly_days")
    private int weeklyDays; // 0x01 Monday, 0x02 Tuesday, 0x04 Wednesday, 0x08 Thursday, 0x10 Friday, 0x20 Saturday, 0x40 Sunday
    @SerializedName("recurring_type")
    private String recurringType; // none, weekly, monthly
    private String street;
    private String city;
    private String state;
    private String phone;
    private String latitude;
    private String longitude;
    @SerializedName("logo_original_url")
    private String logoOriginalUrl;
    @SerializedName("logo_resized_url")
    private String logoResizedUrl;
    @SerializedName("club_adult_store")
    private ClubAdultStore clubAdultStore;
    /**
     * Starts as an empty list so the Parcel constructor's readTypedList has a list to fill. When
     * the JSON has no images key, Gson leaves this default in place.
     */
    private List<EventImage> images = new ArrayList<EventImage>(0);
    // endregion Properties

    public Event() {
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public Event(Parcel source) {
        id = source.readString();
        name = source.readString();
        details = source.readString();
        dateStart = source.readString();
        dateEnd = source.readString();
        // weeklyDays is the only int and sits between dateEnd and recurringType. Moving or
        // dropping any read shifts every later field out of step with the writer.
        weeklyDays = source.readInt();
        recurringType = source.readString();
        street = source.readString();
        city = source.readString();
        state = source.readString();
        phone = source.readString();
        latitude = source.readString();
        longitude = source.readString();
        logoOriginalUrl = source.readString();
        logoResizedUrl = source.readString();
        // Passes ClubAdultStore's class loader so the nested Parcelable's creator can be found. A
        // null store that was written is read back as null.
        clubAdultStore = source.readParcelable(ClubAdultStore.class.getClassLoader());
        source.readTypedList(images, EventImage.CREATOR);
    }

    /**
     * Builds the short date text for a list cell with Deal's rules. It throws ParseException when
     * a date string does not fit the pattern. Unknown recurrence types return "".
     */
    public String getCellIntervalDate() throws ParseException {
        return Deal.getCellIntervalDate(getRecurringType(), getDateStart(), getDateEnd(), getWeeklyDays());
    }

    /**
     * Label for analytics screen views. For example, event 7 "Ladies Night" at store 3 "Club X"
     * gives "Event - Club X (3) - Ladies Night (7)". Requires clubAdultStore to be non-null.
     */
    public String getScreenName() {
        return "Event" + " - " + getClubAdultStore().getName() + " (" + getClubAdultStore().getId() + ") - " + getName() + " (" + getId() + ")";
    }

    // region Favorites
    public boolean isFavorite(Context context) {
        // Only the presence of the key counts; the stored boolean is never read.
        return context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE).contains(getId());
    }

    public void setIsFavorite(boolean isFavorite, Context context) {
        // Marking a favorite stores true under the id, and unmarking removes the key, so
        // isFavorite follows at once. commit() writes synchronously on the calling thread.
        if (isFavorite) {
            context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE).edit().putBoolean(getId(), true).commit();
        } else {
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
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getDetails());
        dest.writeString(getDateStart());
        dest.writeString(getDateEnd());
        dest.writeInt(getWeeklyDays());
        dest.writeString(getRecurringType());
        dest.writeString(getStreet());
        dest.writeString(getCity());
        dest.writeString(getState());
        dest.writeString(getPhone());
        dest.writeString(getLatitude());
        dest.writeString(getLongitude());
        dest.writeString(getLogoOriginalUrl());
        dest.writeString(getLogoResizedUrl());
        // The nested store is written with flags 0 rather than the incoming flags. writeTypedList
        // writes the count and then each image, which is the layout readTypedList expects.
        dest.writeParcelable(getClubAdultStore(), 0);
        dest.writeTypedList(getImages());
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels an Event, for
     * example from an Intent extra.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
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

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public int getWeeklyDays() {
        return weeklyDays;
    }

    public String getRecurringType() {
        return recurringType;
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

    public String getPhone() {
        return phone;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLogoOriginalUrl() {
        return logoOriginalUrl;
    }

    public String getLogoResizedUrl() {
        return logoResizedUrl;
    }

    public ClubAdultStore getClubAdultStore() {
        return clubAdultStore;
    }

    public List<EventImage> getImages() {
        return images;
    }

    public SoftReference<Bitmap> getMainImage() {
        return mainImage;
    }

    public SoftReference<Bitmap> getIconImage() {
        return iconImage;
    }
    // endregion Getters/Setters

    /**
     * Loads logoResizedUrl through ImageLoader and keeps the icon once it is decoded.
     */
    public void loadIconImage(final ImageLoaderListener imageLoader, BaseAdapter adapter) {
        // A null logoResizedUrl skips the download, and the listener is then never called. On
        // success the bitmap is stored first, and only then does the caller's listener get the
        // same url, bitmap and adapter, so a redraw finds the icon already in place.
        ImageLoader.loadSiteImage(getLogoResizedUrl(), new ImageLoaderListener() {
            @Override
            public void imageLoaded(String imageUrl, Bitmap image, BaseAdapter adapter) {
                iconImage = new SoftReference<Bitmap>(image);
                imageLoader.imageLoaded(imageUrl, image, adapter);
            }
        }, adapter);
    }

    public void loadMainImage(final ImageLoaderListener imageLoader, BaseAdapter adapter) {
        // Follows the same path as loadIconImage but uses the full-size logoOriginalUrl and fills
        // mainImage.
        ImageLoader.loadSiteImage(getLogoOriginalUrl(), new ImageLoaderListener() {
            @Override
            public void imageLoaded(String imageUrl, Bitmap image, BaseAdapter adapter) {
                mainImage = new SoftReference<Bitmap>(image);
                imageLoader.imageLoaded(imageUrl, image, adapter);
            }
        }, adapter);
    }
}
