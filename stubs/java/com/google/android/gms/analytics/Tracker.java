// Stand-in for the Google Play services class Tracker, with only the members this app calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every hit it is sent, each with the screen name current at the time under
 * HitBuilders.KEY_SCREEN_NAME, and logs it.
 */
public class Tracker {

    // region Variables
    private static final String TAG = "Tracker";
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();
    private volatile String screenName;
    // endregion Variables

    Tracker() {
    }

    // region Methods
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put(HitBuilders.KEY_SCREEN_NAME, screenName);
        hits.add(hit);
        Log.i(TAG, "Hit: " + hit);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
    // endregion Methods
}
