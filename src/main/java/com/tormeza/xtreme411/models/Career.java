/*
 * Holds one career record that Gson fills from JSON through the SerializedName keys, and carries
 * it between Android components as a Parcelable. The Parcel constructor reads the fields back in
 * exactly the order writeToParcel writes them, with the nested ClubAdultStore last. Two logo
 * bitmaps are fetched on demand. loadIconImage and loadMainImage append the stored resized or
 * original logo path to Constants.WebsiteUrl(), then download and decode it on an AsyncTask
 * worker. Back on the UI thread they cache the bitmap in a SoftReference field and pass it to the
 * ImageLoaderListener with the adapter. The cached bitmaps are transient and are not written to
 * the parcel, so a new or unparcelled instance starts with empty references.
 */
package com.tormeza.xtreme411.models;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.BaseAdapter;

import com.google.gson.annotations.SerializedName;
import com.tormeza.xtreme411.ImageLoaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

@SuppressLint("DefaultLocale")
public class Career implements Parcelable {

    // region Variables
    private static final String TAG = "Career";
    /**
     * Cached main logo; the reference starts out empty, and the garbage collector may clear it
     * under memory pressure, so get() can return null at any time and callers must be ready to
     * call loadMainImage again.
     */
    private transient SoftReference<Bitmap> mainImage = new SoftReference<Bitmap>(null); // transient: Not in gson Serialization
    /**
     * Cached resized logo, with the same empty start and clearing rules as mainImage.
     */
    private transient SoftReference<Bitmap> iconImage = new SoftReference<Bitmap>(null); // transient: Not in gson Serialization
    // endregion Variables

    // region Properties
    private String id;
    private String name;
    private String details;
    /**
     * Fields without SerializedName take the JSON key of the same name; annotated ones map the
     * snake_case keys shown.
     */
    @SerializedName("meta_description")
    private String metaDescription;
    private String visibility;
    @SerializedName("club_adult_store_id")
    private String clubAdultStoreId;
    @SerializedName("logo_original_url")
    private String logoOriginalUrl;
    @SerializedName("logo_resized_url")
    private String logoResizedUrl;
    /**
     * Both dates stay raw strings; nothing in this class parses them.
     */
    @SerializedName("date_last_updated")
    private String dateLastUpdated;
    @SerializedName("date_created")
    private String dateCreated;
    /**
     * Nested store object; it is parceled through its own CREATOR and may be null when the JSON
     * has no such key.
     */
    @SerializedName("club_adult_store")
    private ClubAdultStore clubAdultStore;

    /**
     * Gson uses this no-arg constructor when present; it leaves every field null and both image
     * references empty.
     */
    public Career() {
    }

    /**
     * Parcel values carry no names, so the reads here must match writeToParcel one for one. A
     * field added to one method must be added at the same position in the other, or every later
     * value shifts.
     */
    public Career(Parcel source) {
        setId(source.readString());
        setName(source.readString());
        setDetails(source.readString());
        setMetaDescription(source.readString());
        setVisibility(source.readString());
        setClubAdultStoreId(source.readString());
        setLogoOriginalUrl(source.readString());
        setLogoResizedUrl(source.readString());
        setDateLastUpdated(source.readString());
        setDateCreated(source.readString());
        // ClubAdultStore's class loader is passed so the nested object's class can be resolved
        // while unparcelling.
        setClubAdultStore((ClubAdultStore) source.readParcelable(ClubAdultStore.class.getClassLoader()));
    }

    public ClubAdultStore getClubAdultStore() {
        return clubAdultStore;
    }

    public void setClubAdultStore(ClubAdultStore clubAdultStore) {
        this.clubAdultStore = clubAdultStore;
    }

    // endregion Properties

    // region Parcelable
    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getDetails());
        dest.writeString(getMetaDescription());
        dest.writeString(getVisibility());
        dest.writeString(getClubAdultStoreId());
        dest.writeString(getLogoOriginalUrl());
        dest.writeString(getLogoResizedUrl());
        dest.writeString(getDateLastUpdated());
        dest.writeString(getDateCreated());
        // A null store is written as a null marker and reads back as null in the constructor.
        dest.writeParcelable(getClubAdultStore(), 0);
    }

    /**
     * Static CREATOR that Android looks up to rebuild Careers, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Career> CREATOR = new Parcelable.Creator<Career>() {
        @Override
        public Career createFromParcel(Parcel source) {
            return new Career(source);
        }

        @Override
        public Career[] newArray(int size) {
            return new Career[size];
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

    /**
     * Returns the reference holder, not the bitmap; call get() on it and check for null.
     */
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
        // Prints the SoftReference objects themselves, not the bitmap contents.
        return "Career{" +
                "mainImage=" + mainImage +
                ", iconImage=" + iconImage +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", details='" + details + '\'' +
                ", metaDescription='" + metaDescription + '\'' +
                ", visibility='" + visibility + '\'' +
                ", clubAdultStoreId='" + clubAdultStoreId + '\'' +
                ", logoOriginalUrl='" + logoOriginalUrl + '\'' +
                ", logoResizedUrl='" + logoResizedUrl + '\'' +
                ", dateLastUpdated='" + dateLastUpdated + '\'' +
                ", dateCreated='" + dateCreated + '\'' +
                ", clubAdultStore=" + clubAdultStore +
                '}';
    }

    /**
     * Returns at once and does nothing when logoResizedUrl is null. Otherwise the download URL is
     * the site root plus the stored value appended as is. WebsiteUrl picks that root from the
     * xtreme411.localSite system property or from the local-mode and HTTPS flags.
     */
    public void loadIconImage(final ImageLoaderListener imageLoader, final BaseAdapter adapter) {
        if (getLogoResizedUrl() != null) {
            try {
                // Load resized image in background
                AsyncTask<String, Long, Bitmap> task = new AsyncTask<String, Long, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap result = null;
                        // Only one URL is passed, but the loop returns on the first URL that
                        // opens. Each caught exception is logged and the loop moves on, so null
                        // comes back when every attempt fails.
                        for (String url : params) {
                            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                                // decodeStream returns null for data it cannot decode; that null
                                // is logged and returned like a bitmap.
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
                        // Runs on the UI thread. A null result leaves the cached icon as it was
                        // and the listener is not called.
                        if (result != null) {
                            setIconImage(new SoftReference<Bitmap>(result));
                            // The URL passed to the listener is rebuilt with the same expression
                            // used for the download.
                            imageLoader.imageLoaded(Constants.WebsiteUrl().concat(getLogoResizedUrl()), result, adapter);
                        }
                        super.onPostExecute(result);
                    }
                };
                // If the executor refuses the task, RejectedExecutionException is caught below and
                // the load is dropped with no callback.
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
                            // As with the icon, the listener receives the rebuilt original-logo
                            // URL, the bitmap and the adapter.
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
}
