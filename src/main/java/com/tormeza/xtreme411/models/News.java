package com.tormeza.xtreme411.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.BaseAdapter;

import com.google.gson.annotations.SerializedName;
import com.tormeza.xtreme411.ImageLoader;
import com.tormeza.xtreme411.ImageLoaderListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * News item filled by Gson and passed through a Parcel. The list icon is kept through a soft
 * reference once loadIconImage succeeds.
 */
public class News implements Parcelable {

    // region Variables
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
     * Loads logoResizedUrl through ImageLoader and keeps the icon once it is decoded.
     */
    public void loadIconImage(final ImageLoaderListener imageLoader, BaseAdapter adapter) {
        ImageLoader.loadSiteImage(getLogoResizedUrl(), new ImageLoaderListener() {
            @Override
            public void imageLoaded(String imageUrl, Bitmap image, BaseAdapter adapter) {
                iconImage = new SoftReference<Bitmap>(image);
                imageLoader.imageLoaded(imageUrl, image, adapter);
            }
        }, adapter);
    }

    /**
     * Loads logoOriginalUrl through ImageLoader; the bitmap is only handed to the listener.
     */
    public void loadMainImage(ImageLoaderListener imageLoader, BaseAdapter adapter) {
        ImageLoader.loadSiteImage(getLogoOriginalUrl(), imageLoader, adapter);
    }
}
