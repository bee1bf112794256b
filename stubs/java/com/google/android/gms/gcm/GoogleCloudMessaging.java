// Stand-in for the Google Play services class GoogleCloudMessaging, with only the members this app calls.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** Answers a fresh registration id on each call. */
    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }
}
