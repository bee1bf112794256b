/*
 * Shows one news item handed over as a parcelable extra: its title, its description and a main
 * image that loads asynchronously. Tapping the image opens an image flipper with the full URL of
 * each of the item's images. Each resume sends a screen view that names the item.
 */
package com.tormeza.xtreme411.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.ImageLoaderListener;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.News;
import com.tormeza.xtreme411.models.NewsImage;

import java.util.ArrayList;

public class NewsItemActivity extends Activity {
	
	/**
	 * Extra key shared with NewsActivity, which puts the item under it.
	 */
	protected static final String EXTRA_NEWS_ITEM = "EXTRA_NEWS_ITEM";
	private News mNewsItem;
	private ImageView mImageView;
	private static final String TAG = "NewsItemActivity";
	private Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_item);
		
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
		
		// The item is required: the calls below use it with no null check.
		mNewsItem = getIntent().getParcelableExtra(EXTRA_NEWS_ITEM);
		mImageView = (ImageView) findViewById(R.id.image);
		TextView textView = (TextView) findViewById(R.id.text);
		
		if(mNewsItem.getLogoOriginalUrl() != null) {
			// The adapter argument is null because there is no list to refresh here. The listener
			// only sets the image.
			mNewsItem.loadMainImage(new ImageLoaderListener() {
				
				@Override
				public void imageLoaded(String url, Bitmap bitmap, BaseAdapter adapter) {
					mImageView.setImageBitmap(bitmap);
				}
			}, null);
		}
		
		// Formatting with %s shows a null description as the text "null" instead of failing.
		textView.setText(String.format("%s", mNewsItem.getDescription()));
		

		setTitle(mNewsItem.getTitle());
	}
	
	public void imageClicked(View v) {

		// Opens the image flipper only when the item has images, passing their full URLs.
		if(mNewsItem.getImages().size() > 0) {
			ArrayList<String> images = new ArrayList<String>();
			for (NewsImage image : mNewsItem.getImages()) {
				// Adds the site base URL in front of each image's stored path to build the full
				// address.
				images.add(Constants.WebsiteUrl().concat(image.getFileOriginalPath()));
			}
			startActivity(new Intent(this, ImageFlipperActivity.class).putStringArrayListExtra("EXTRA_IMAGES", images));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    protected void onResume() {
    	
    	// Example: a title "Opening" with id 12 gives "News - Opening (12)".
    	String screenName = "News - " + mNewsItem.getTitle() + " (" + mNewsItem.getId() + ")";
        Log.i(TAG, "Setting screen name: " + screenName);
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
    	super.onResume();
    }

}
