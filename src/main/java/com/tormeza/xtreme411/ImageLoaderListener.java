/*
 * Callback through which a loader reports a fetched bitmap and its adapter.
 */
package com.tormeza.xtreme411;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

public interface ImageLoaderListener
{
	public void imageLoaded(String imageUrl, Bitmap image, BaseAdapter adapter);
}
