package com.tormeza.xtreme411;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import com.tormeza.xtreme411.models.Constants;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

/**
 * Downloads one image in the background for the models and screens that show the site's images.
 * Must be started on the main thread. The listener is called only on a decoded bitmap; errors
 * are only logged.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    /**
     * Does nothing when relativeUrl is null; otherwise loads the site base URL plus relativeUrl.
     */
    public static void loadSiteImage(String relativeUrl, ImageLoaderListener imageLoader, BaseAdapter adapter) {
        if (relativeUrl != null) {
            load(Constants.WebsiteUrl().concat(relativeUrl), imageLoader, adapter);
        }
    }

    public static void load(final String url, final ImageLoaderListener imageLoader, final BaseAdapter adapter) {
        try {
            new AsyncTask<String, Long, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    try (InputStream in = new URL(params[0]).openConnection().getInputStream()) {
                        Bitmap result = BitmapFactory.decodeStream(in);
                        Log.d(TAG, "Bitmap: " + result);
                        return result;
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        imageLoader.imageLoaded(url, result, adapter);
                    }
                    super.onPostExecute(result);
                }
            }.execute(url);
        } catch (RejectedExecutionException ree) {
        }
    }
}
