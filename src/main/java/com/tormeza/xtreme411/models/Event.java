package com.tormeza.xtreme411.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.BaseAdapter;

import com.google.gson.annotations.SerializedName;
import com.tormeza.xtreme411.ImageLoaderListener;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Event model filled by Gson and passed through a Parcel. Its recurrence fields drive the date
 * text built by getCellIntervalDate, as for Deal. Favorites are the keys (ids) of the
 * "EventFavorites" preferences, which the list screen sends as favorites[].
 */
@SuppressLint("DefaultLocale")
public class Event implements Parcelable {

    // region Variables
    private static final String TAG = "Event";
    private static final String PREFS_FAVORITES = "EventFavorites";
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
    private List<EventImage> images = new ArrayList<EventImage>(0);
    // endregion Properties

    // region Constants
    private static final int WEEKLY_DAY_MONDAY = 0x01;
    private static final int WEEKLY_DAY_TUESDAY = 0x02;
    private static final int WEEKLY_DAY_WEDNESDAY = 0x04;
    private static final int WEEKLY_DAY_THURSDAY = 0x08;
    private static final int WEEKLY_DAY_FRIDAY = 0x10;
    private static final int WEEKLY_DAY_SATURDAY = 0x20;
    private static final int WEEKLY_DAY_SUNDAY = 0x40;
    // endregion Constants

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
        clubAdultStore = source.readParcelable(ClubAdultStore.class.getClassLoader());
        source.readTypedList(images, EventImage.CREATOR);
    }

    /**
     * Builds the short date text for a list cell, as Deal.getCellIntervalDate does. It throws
     * ParseException when a date string does not fit the pattern. Unknown recurrence types return
     * "".
     */
    public String getCellIntervalDate() throws ParseException {
        String result = "";

        if (getRecurringType().equalsIgnoreCase("none")) {
            Date dateStart = new SimpleDateFormat("y-M-d H:m:s").parse(getDateStart());
            Date dateEnd = new SimpleDateFormat("y-M-d H:m:s").parse(getDateEnd());
            result = String.format("%s - %s", DateFormat.format("E MMM d", dateStart).toString(), DateFormat.format("E MMM d", dateEnd).toString());
        } else if (getRecurringType().equalsIgnoreCase("weekly")) {
            if ((getWeeklyDays() & WEEKLY_DAY_MONDAY) == WEEKLY_DAY_MONDAY) {
                result += "MON, ";
            }
            if ((getWeeklyDays() & WEEKLY_DAY_TUESDAY) == WEEKLY_DAY_TUESDAY) {
                result += "TUE, ";
            }
            if ((getWeeklyDays() & WEEKLY_DAY_WEDNESDAY) == WEEKLY_DAY_WEDNESDAY) {
                result += "WED, ";
            }
            if ((getWeeklyDays() & WEEKLY_DAY_THURSDAY) == WEEKLY_DAY_THURSDAY) {
                result += "THU, ";
            }
            if ((getWeeklyDays() & WEEKLY_DAY_FRIDAY) == WEEKLY_DAY_FRIDAY) {
                result += "FRI, ";
            }
            if ((getWeeklyDays() & WEEKLY_DAY_SATURDAY) == WEEKLY_DAY_SATURDAY) {
                result += "SAT, ";
            }
            if ((getWeeklyDays() & WEEKLY_DAY_SUNDAY) == WEEKLY_DAY_SUNDAY) {
                result += "SUN, ";
            }
            if (result.length() > 0) { // Truncate last comma and space
                result = result.substring(0, (result.length() - 2));
            }
        } else if (getRecurringType().equalsIgnoreCase("monthly")) {
            Date currentDate = new Date(System.currentTimeMillis());
            result = DateFormat.format("MMM", currentDate).toString();
        }
        return result;
    }

    public String getScreenName() {
        return "Event" + " - " + getClubAdultStore().getName() + " (" + getClubAdultStore().getId() + ") - " + getName() + " (" + getId() + ")";
    }

    // region Favorites
    public boolean isFavorite(Context context) {
        return context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE).contains(getId());
    }

    public void setIsFavorite(boolean isFavorite, Context context) {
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

    /**
     * Must stay in step with the Parcel constructor's read order. Bitmaps are not written.
     */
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
        dest.writeParcelable(getClubAdultStore(), 0);
        dest.writeTypedList(getImages());
    }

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
     * Does nothing when logoResizedUrl is null. Otherwise it downloads in the background from the
     * site base URL plus the relative path, and must be started on the main thread. The listener
     * is called only on a decoded bitmap; errors are only logged.
     */
    public void loadIconImage(final ImageLoaderListener imageLoader, final BaseAdapter adapter) {
        if (getLogoResizedUrl() != null) {
            try {
                AsyncTask<String, Long, Bitmap> task = new AsyncTask<String, Long, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return loadBitmap(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if (result != null) {
                            iconImage = new SoftReference<Bitmap>(result);
                            imageLoader.imageLoaded(Constants.WebsiteUrl().concat(getLogoResizedUrl()), result, adapter);
                        }
                        super.onPostExecute(result);
                    }
                };
                task.execute(Constants.WebsiteUrl().concat(getLogoResizedUrl()));
            } catch (RejectedExecutionException ree) {
            }
        }
    }

    /**
     * Same as loadIconImage, but for logoOriginalUrl into mainImage.
     */
    public void loadMainImage(final ImageLoaderListener imageLoader, final BaseAdapter adapter) {
        if (getLogoOriginalUrl() != null) {
            try {
                AsyncTask<String, Long, Bitmap> task = new AsyncTask<String, Long, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return loadBitmap(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if (result != null) {
                            mainImage = new SoftReference<Bitmap>(result);
                            imageLoader.imageLoaded(Constants.WebsiteUrl().concat(getLogoOriginalUrl()), result, adapter);
                        }
                        super.onPostExecute(result);
                    }
                };
                task.execute(Constants.WebsiteUrl().concat(getLogoOriginalUrl()));
            } catch (RejectedExecutionException ree) {
            }
        }
    }

    private static Bitmap loadBitmap(String... urls) {
        Bitmap result = null;
        for (String url : urls) {
            try {
                result = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                Log.d(TAG, "Bitmap: " + result);
                return result;
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }
        return result;
    }
}
