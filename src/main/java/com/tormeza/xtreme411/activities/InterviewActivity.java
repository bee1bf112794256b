/*
 * Shows one interview passed in as a parcelable extra: its logo is loaded into the image view
 * through a callback, its description fills the text view and its title becomes the screen title.
 * Tapping the image opens the image flipper with the interview's photos when it has any. Each
 * resume sends a screen view named after the interview.
 */
package com.tormeza.xtreme411.activities;

import android.app.Activity;
import android.content.Intent;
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
import com.tormeza.xtreme411.models.Interview;
import com.tormeza.xtreme411.models.InterviewImage;

import java.util.ArrayList;
import java.util.List;

public class InterviewActivity extends Activity {
    private static final String TAG = InterviewActivity.class.getSimpleName();

    public static final String EXTRA_INTERVIEW = "EXTRA_INTERVIEW";
    private ImageView mImageView;
    private Interview mInterview;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interview);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mInterview = getIntent().getParcelableExtra(EXTRA_INTERVIEW);

        mImageView = (ImageView)findViewById(R.id.imageView);
        TextView textView = (TextView)findViewById(R.id.textView);

        // The logo is only loaded when an original logo URL exists; the callback sets the bitmap,
        // and null is passed as the adapter since no list is involved.
        if (mInterview.getLogoOriginalUrl() != null) {
            mInterview.loadMainImage(new ImageLoaderListener() {
                @Override
                public void imageLoaded(String imageUrl, Bitmap bitmap, BaseAdapter adapter) {
                    mImageView.setImageBitmap(bitmap);
                }
            }, null);
        }

        textView.setText(mInterview.getDescription());
        setTitle(mInterview.getTitle());
    }

    public void imageClicked(View v) {
        // Does nothing when the interview has no images; otherwise each resized-image path is
        // appended to the site base URL.
        if (mInterview.getImages().size() > 0) {
            List<String> images = new ArrayList<String>();
            for(InterviewImage i : mInterview.getImages()) {
                images.add(Constants.WebsiteUrl().concat(i.getFileResizedPath()));
            }

            Intent intentActivity = new Intent(this, ImageFlipperActivity.class);
            intentActivity.putStringArrayListExtra("EXTRA_IMAGES", (ArrayList<String>) images);
            startActivity(intentActivity);
        }
    }

    @Override
    protected void onResume() {
        // The name joins title and id, e.g. title "Finals" and id 42 give "Interview - Finals
        // (42)".
        String name = "Interview - " + mInterview.getTitle() + " (" + mInterview.getId() + ")";
        Log.i(TAG, "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
    }
}
