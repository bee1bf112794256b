/*
 * Holds one deal that Gson fills from JSON and that moves between components as a Parcelable. It
 * uses the same on-demand logo loading as the other models: loadIconImage and loadMainImage fetch
 * the resized or original logo from Constants.WebsiteUrl() plus the stored path on an AsyncTask.
 * They cache the result in transient SoftReference fields, then notify the ImageLoaderListener.
 * Each deal also carries a schedule: start and end strings, a recurring type of none, weekly or
 * monthly, and a bit mask of weekdays. The static getCellIntervalDate turns these into short
 * list-cell text, the instance overload feeds it this deal's values, and getAnalyticsScreenName
 * builds a label from the deal and its nested ClubAdultStore.
 */
package com.tormeza.xtreme411.models;

import android.annotation.SuppressLint;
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

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

@SuppressLint("DefaultLocale")
public class Deal implements Parcelable {

    // region Variables
    private static final String TAG = "Deal";
    /**
     * Cached logos start empty and can be cleared by the garbage collector, so get() may return
     * null at any time.
     */
    private transient SoftReference<Bitmap> mainImage = new SoftReference<Bitmap>(null); // transient: Not in gson Serialization
    private transient SoftReference<Bitmap> iconImage = new SoftReference<Bitmap>(null); // transient: Not in gson Serialization
    // endregion Variables

    // region Properties
    private String id;
    private String name;
    private String details;
    /**
     * getCellIntervalDate parses these with the pattern y-M-d H:m:s, and only when the recurring
     * type is none.
     */
    @SerializedName("date_start")
    private String dateStart;
    @SerializedName("date_end")
    private String dateEnd;
    @SerializedName("meta_description")
    private String metaDescription;
    private String visibility;
    @SerializedName("club_adult_store_id")
    private String clubAdultStoreId;
    @SerializedName("logo_original_url")
    private String logoOriginalUrl;
    @SerializedName("logo_resized_url")
    private String logoResizedUrl;
    @SerializedName("date_last_updated")
    private String dateLastUpdated;
    @SerializedName("date_created")
    private String dateCreated;

    /**
     * getCellIntervalDate reads only the seven bits listed here; any higher bits are ignored.
     */
    @SerializedName("weekly_days")
    private int weeklyDays; // 0x01 Monday, 0x02 Tuesday, 0x04 Wednesday, 0x08 Thursday, 0x10 Friday, 0x20 Saturday, 0x40 Sunday
    /**
     * Compared ignoring case. Any other value gives empty cell text, and a null value makes
     * getCellIntervalDate throw NullPointerException.
     */
    @SerializedName("recurring_type")
    private String recurringType; // none, weekly, monthly
    @SerializedName("club_adult_store")
    private ClubAdultStore clubAdultStore;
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

    public Deal() {

    }

    /**
     * The read order must mirror writeToParcel exactly, including the int weeklyDays between the
     * date strings and recurringType. A mismatch shifts every later value.
     */
    public Deal(Parcel source) {
        setId(source.readString());
        setName(source.readString());
        setDetails(source.readString());
        setDateStart(source.readString());
        setDateEnd(source.readString());
        setMetaDescription(source.readString());
        setVisibility(source.readString());
        setClubAdultStoreId(source.readString());
        setLogoOriginalUrl(source.readString());
        setLogoResizedUrl(source.readString());
        setDateLastUpdated(source.readString());
        setDateCreated(source.readString());
        setWeeklyDays(source.readInt());
        setRecurringType(source.readString());
        setClubAdultStore((ClubAdultStore) source.readParcelable(ClubAdultStore.class.getClassLoader()));
    }

    /**
     * Throws ParseException when the type is none and either date string does not match the
     * pattern.
     */
    public String getCellIntervalDate() throws ParseException {
        return getCellIntervalDate(getRecurringType(), getDateStart(), getDateEnd(), getWeeklyDays());
    }

    /**
     * The cell text for the given recurrence, dates and weekly days; Event's cells use it too.
     */
    static String getCellIntervalDate(String recurringType, String start, String end, int weeklyDays) throws ParseException {
        // Starts empty so the weekly branch can append to it and unknown types fall through to an
        // empty string.
        String result = "";

        // recurringType must not be null, because equalsIgnoreCase is called on it; the branches
        // are tried in the order none, weekly, monthly.
        if (recurringType.equalsIgnoreCase("none")) {
            // Single-letter fields still accept multi-digit numbers when parsing. A new formatter
            // is created on every call and uses the default locale and time zone.
            Date dateStart = new SimpleDateFormat("y-M-d H:m:s").parse(start);
            Date dateEnd = new SimpleDateFormat("y-M-d H:m:s").parse(end);
            // Both dates are rendered with E MMM d (abbreviated weekday, month and day) and joined
            // by a spaced dash, so the time of day is dropped.
            result = String.format("%s - %s", DateFormat.format("E MMM d", dateStart).toString(), DateFormat.format("E MMM d", dateEnd).toString());
        } else if (recurringType.equalsIgnoreCase("weekly")) {
            // Each set bit appends its three-letter day and a comma, always starting with Monday.
            // For weeklyDays 0x15 (0x01 + 0x04 + 0x10) the string builds as MON, WED, FRI, and
            // then loses its trailing comma and space to give MON, WED, FRI.
            if ((weeklyDays & WEEKLY_DAY_MONDAY) == WEEKLY_DAY_MONDAY) {
                result += "MON, ";
            }
            if ((weeklyDays & WEEKLY_DAY_TUESDAY) == WEEKLY_DAY_TUESDAY) {
                result += "TUE, ";
            }
            if ((weeklyDays & WEEKLY_DAY_WEDNESDAY) == WEEKLY_DAY_WEDNESDAY) {
                result += "WED, ";
            }
            if ((weeklyDays & WEEKLY_DAY_THURSDAY) == WEEKLY_DAY_THURSDAY) {
                result += "THU, ";
            }
            if ((weeklyDays & WEEKLY_DAY_FRIDAY) == WEEKLY_DAY_FRIDAY) {
                result += "FRI, ";
            }
            if ((weeklyDays & WEEKLY_DAY_SATURDAY) == WEEKLY_DAY_SATURDAY) {
                result += "SAT, ";
            }
            if ((weeklyDays & WEEKLY_DAY_SUNDAY) == WEEKLY_DAY_SUNDAY) {
                result += "SUN, ";
            }
            // With no day bits set the result stays empty, and this check keeps substring from
            // running on a string shorter than two characters.
            if (result.length() > 0) { // Truncate last comma and space
                result = result.substring(0, (result.length() - 2));
            }
        } else if (recurringType.equalsIgnoreCase("monthly")) {
            // Monthly ignores the stored dates and weekly days and shows only the abbreviated name
            // of the current month from the device clock, so the text changes from one month to
            // the next.
            Date currentDate = new Date(System.currentTimeMillis());
            result = DateFormat.format("MMM", currentDate).toString();
        }
        return result;
    }

    public ClubAdultStore getClubAdultStore() {
        return clubAdultStore;
    }

    public void setClubAdultStore(ClubAdultStore clubAdultStore) {
        this.clubAdultStore = clubAdultStore;
    }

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
        dest.writeString(getMetaDescription());
        dest.writeString(getVisibility());
        dest.writeString(getClubAdultStoreId());
        dest.writeString(getLogoOriginalUrl());
        dest.writeString(getLogoResizedUrl());
        dest.writeString(getDateLastUpdated());
        dest.writeString(getDateCreated());
        // The weekday mask is the only int in the sequence, written between the date strings and
        // the recurring type.
        dest.writeInt(getWeeklyDays());
        dest.writeString(getRecurringType());
        // A null store is written as a null marker and reads back as null.
        dest.writeParcelable(getClubAdultStore(), 0);
    }

    /**
     * Static CREATOR that Android looks up to rebuild Deals, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Deal> CREATOR = new Parcelable.Creator<Deal>() {
        @Override
        public Deal createFromParcel(Parcel source) {
            return new Deal(source);
        }

        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDateLastUpdated() {
        return dateLastUpdated;
    }

    public void setDateLastUpdated(String dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getLogoResizedUrl() {
        return logoResizedUrl;
    }

    public void setLogoResizedUrl(String logoResizedUrl) {
        this.logoResizedUrl = logoResizedUrl;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getMetaDescription() {
        return metaDescription;
    }

    public void setMetaDescription(String metaDescription) {
        this.metaDescription = metaDescription;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getClubAdultStoreId() {
        return clubAdultStoreId;
    }

    public void setClubAdultStoreId(String clubAdultStoreId) {
        this.clubAdultStoreId = clubAdultStoreId;
    }

    public String getLogoOriginalUrl() {
        return logoOriginalUrl;
    }

    public void setLogoOriginalUrl(String logoOriginalUrl) {
        this.logoOriginalUrl = logoOriginalUrl;
    }

    public int getWeeklyDays() {
        return weeklyDays;
    }

    public void setWeeklyDays(int weeklyDays) {
        this.weeklyDays = weeklyDays;
    }

    public String getRecurringType() {
        return recurringType;
    }

    public void setRecurringType(String recurringType) {
        this.recurringType = recurringType;
    }

    public SoftReference<Bitmap> getMainImage() {
        return mainImage;
    }

    public void setMainImage(SoftReference<Bitmap> mainImage) {
        this.mainImage = mainImage;
    }

    public SoftReference<Bitmap> getIconImage() {
        return iconImage;
    }

    public void setIconImage(SoftReference<Bitmap> iconImage) {
        this.iconImage = iconImage;
    }

    // endregion Getters/Setters

    @Override
    public String toString() {
        // Prints the image reference holders rather than bitmaps, and weeklyDays as a decimal int.
        return "Deal{" +
                "mainImage=" + mainImage +
                ", iconImage=" + iconImage +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", details='" + details + '\'' +
                ", dateStart='" + dateStart + '\'' +
                ", dateEnd='" + dateEnd + '\'' +
                ", metaDescription='" + metaDescription + '\'' +
                ", visibility='" + visibility + '\'' +
                ", clubAdultStoreId='" + clubAdultStoreId + '\'' +
                ", logoOriginalUrl='" + logoOriginalUrl + '\'' +
                ", logoResizedUrl='" + logoResizedUrl + '\'' +
                ", dateLastUpdated='" + dateLastUpdated + '\'' +
                ", dateCreated='" + dateCreated + '\'' +
                ", clubAdultStore=" + clubAdultStore +
                ", weeklyDays=" + weeklyDays +
                ", recurringType=" + recurringType +
                '}';
    }

    /**
     * Downloads the resized logo in the background and returns at once. It does nothing when
     * logoResizedUrl is null, and the full URL is Constants.WebsiteUrl() with the stored value
     * appended as is.
     */
    public void loadIconImage(final ImageLoaderListener imageLoader, final BaseAdapter adapter) {
        if (getLogoResizedUrl() != null) {
            try {
                // Load resized image in background
                AsyncTask<String, Long, Bitmap> task = new AsyncTask<String, Long, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap result = null;
                        // Only one URL is passed; the loop returns on the first stream that opens,
                        // and any caught exception is logged before the next URL or a null return.
                        for (String url : params) {
                            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                                // decodeStream yields null for data it cannot decode; that null is
                                // returned, and the UI-thread step then skips caching.
                                result = BitmapFactory.decodeStream(in);
                                Log.d(TAG, "Bitmap: " + result);
                                return result;
                            } catch (MalformedURLException e) {
                                Log.e(TAG, e.getMessage(), e);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            } catch (Throwable t) {
                                Log.e(TAG, t.getMessage(), t);
                            }
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // Runs on the UI thread. Only a non-null bitmap is cached and reported, so
                        // a failed load keeps the old reference and calls no listener.
                        if (result != null) {
                            setIconImage(new SoftReference<Bitmap>(result));
                            imageLoader.imageLoaded(Constants.WebsiteUrl().concat(getLogoResizedUrl()), result, adapter);
                        }
                        super.onPostExecute(result);
                    }
                };
                // If the executor refuses the task, RejectedExecutionException is swallowed below
                // and no download or callback follows.
                task.execute(Constants.WebsiteUrl().concat(getLogoResizedUrl()));
            } catch (RejectedExecutionException ree) {
            }
        }
    }

    /**
     * Same steps as loadIconImage for the original logo, caching into mainImage; nothing happens
     * when logoOriginalUrl is null.
     */
    public void loadMainImage(final ImageLoaderListener imageLoader, final BaseAdapter adapter) {
        if (getLogoOriginalUrl() != null) {
            try {
                // Load full image in background
                AsyncTask<String, Long, Bitmap> task = new AsyncTask<String, Long, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap result = null;
                        for (String url : params) {
                            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                                result = BitmapFactory.decodeStream(in);
                                Log.d(TAG, "Bitmap: " + result);
                                return result;
                            } catch (MalformedURLException e) {
                                Log.e(TAG, e.getMessage(), e);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            } catch (Throwable t) {
                                Log.e(TAG, t.getMessage(), t);
                            }
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if (result != null) {
                            setMainImage(new SoftReference<Bitmap>(result));
                            // The listener receives the URL rebuilt with the same expression that
                            // was downloaded.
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

    /**
     * Needs a non-null clubAdultStore, or it throws NullPointerException; null string fields print
     * as null. For store name Club A, store id 7, deal name Happy Hour and id 42 it returns Deal -
     * Club A (7) - Happy Hour (42).
     */
    public String getAnalyticsScreenName() {
        return "Deal" + " - " + getClubAdultStore().getName() + " (" + getClubAdultStoreId() + ") - " + getName() + " (" + getId() + ")";
    }
}
