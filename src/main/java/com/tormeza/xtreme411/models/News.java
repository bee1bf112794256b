package com.tormeza.xtreme411.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.BaseAdapter;

import com.google.gson.annotations.SerializedName;
import com.tormeza.xtreme411.ImageLoaderListener;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * News item filled by Gson and passed through a Parcel. The list icon is kept through a soft
 * reference once loadIconImage succeeds.
 */
public class News implements Parcelable {

    // region Variables
    private static final String TAG = "News";
    private transient SoftReference<Bitmap> iconImage = new SoftReference<Bitmap>(null); // transient: Not in gson Serialization
    // endregion Variables

    // region Properties
    private String id;
    private String title;
    private String description;
    @SerializedName("logo_original_url")
    private String logoOriginalUrl;
    @SerializedName("logo_resized_url")
    private String logoResizedUrl;
    private List<NewsImage> images = new ArrayList<NewsImage>(0);
    // endregion Properties

    public News() {
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    public News(Parcel source) {
        id = source.readString();
        title = source.readString();
        description = source.readString();
        logoOriginalUrl = source.readString();
        logoResizedUrl = source.readString();
        source.readTypedList(images, NewsImage.CREATOR);
    }

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getTitle());
        dest.writeString(getDescription());
        dest.writeString(getLogoOriginalUrl());
        dest.writeString(getLogoResizedUrl());
        dest.writeTypedList(getImages());
    }

    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        @Override
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
    // endregion Parcelable

    // region Getters/Setters
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoOriginalUrl() {
        return logoOriginalUrl;
    }

    public String getLogoResizedUrl() {
        return logoResizedUrl;
    }

    public List<NewsImage> getImages() {
        return images;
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
     * Same as loadIconImage, but for logoOriginalUrl; the bitmap is only handed to the listener.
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
