// Stand-in for the Google Play services class HitBuilders, with only the members this app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds hits as maps: the hit type under "&t" ("screenview" or "event"), an event's category,
 * action and label under "&ec", "&ea" and "&el"; Tracker adds the screen name under "&cd".
 */
public class HitBuilders {

    public static final String KEY_TYPE = "&t";
    public static final String KEY_CATEGORY = "&ec";
    public static final String KEY_ACTION = "&ea";
    public static final String KEY_LABEL = "&el";
    public static final String KEY_SCREEN_NAME = "&cd";

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put(KEY_TYPE, "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            hit.put(KEY_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put(KEY_CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put(KEY_ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put(KEY_LABEL, label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
