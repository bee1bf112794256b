package com.tormeza.xtreme411;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: holds the one analytics Tracker every screen reports to.
 */
public class AnalyticsApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-1"; // placeholder
    private Tracker mTracker;

    /**
     * Creates the Tracker on first use and returns the same one afterwards.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
