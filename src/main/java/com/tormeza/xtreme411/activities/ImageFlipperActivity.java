package com.tormeza.xtreme411.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.ImageLoader;
import com.tormeza.xtreme411.ImageLoaderListener;
import com.tormeza.xtreme411.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the images whose full URLs come in the string list extra EXTRA_IMAGES, one at a time,
 * with arrows to go back and forth. Each bitmap is downloaded in the background the first time
 * its page is shown and kept for later visits.
 */
public class ImageFlipperActivity extends Activity {
    private static final String TAG = ImageFlipperActivity.class.getSimpleName();

    public static final String EXTRA_IMAGES = "EXTRA_IMAGES";

    private List<String> mImageUrls;
    private Bitmap[] mBitmaps;
    private int mPosition = 0;
    private ImageView mImageView;
    private ImageView mLeftArrowImageView;
    private ImageView mRightArrowImageView;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_flipper);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mImageUrls = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
        if (mImageUrls == null) {
            mImageUrls = new ArrayList<String>(0);
        }
        mBitmaps = new Bitmap[mImageUrls.size()];

        mImageView = (ImageView) findViewById(R.id.flipperImage);
        mLeftArrowImageView = (ImageView) findViewById(R.id.leftArrow);
        mRightArrowImageView = (ImageView) findViewById(R.id.rightArrow);

        showImage(0);
    }

    @Override
    protected void onResume() {
        String name = "Image Flipper";
        Log.i(TAG, "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }

    public void leftArrowClicked(View v) {
        showImage(mPosition - 1);
    }

    public void rightArrowClicked(View v) {
        showImage(mPosition + 1);
    }

    /**
     * Shows the image at position (ignored when out of range) and sets the arrows: the left one on
     * every image but the first, the right one on every image but the last.
     */
    private void showImage(int position) {
        if (position < 0 || position >= mImageUrls.size()) {
            mLeftArrowImageView.setVisibility(View.GONE);
            mRightArrowImageView.setVisibility(View.GONE);
            return;
        }
        mPosition = position;
        mLeftArrowImageView.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        mRightArrowImageView.setVisibility(position + 1 < mImageUrls.size() ? View.VISIBLE : View.GONE);

        mImageView.setImageBitmap(mBitmaps[position]);
        if (mBitmaps[position] == null) {
            loadImage(position);
        }
    }

    /**
     * Downloads the image at position in the background. The result is kept, and shown only if
     * that image is still the one on screen.
     */
    private void loadImage(final int position) {
        ImageLoader.load(mImageUrls.get(position), new ImageLoaderListener() {
            @Override
            public void imageLoaded(String imageUrl, Bitmap image, BaseAdapter adapter) {
                mBitmaps[position] = image;
                if (position == mPosition) {
                    mImageView.setImageBitmap(image);
                }
            }
        }, null);
    }
}
