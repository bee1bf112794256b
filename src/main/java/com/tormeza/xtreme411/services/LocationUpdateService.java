/*
 * Finds a device location and reports it, together with the push registration id, to the web
 * service's REST endpoint. onHandleIntent picks the best enabled provider. It then uses a last
 * known fix that is no more than a day old, or else asks for updates, which arrive in
 * onLocationChanged. onLocationChanged sends an asynchronous GET with OkHttp. On failure, on
 * response, or when the fix or the id is missing, it calls stop and removes this listener.
 * mStopRequested makes stop call stopSelf just once, and it makes the provider callbacks do
 * nothing once a stop is under way. Until then, those callbacks run the lookup again with the
 * saved intent.
 */
package com.tormeza.xtreme411.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.models.Constants;

import java.io.IOException;

import net.eledge.urlbuilder.UrlBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LocationUpdateService extends IntentService implements LocationListener {
    private static final String TAG = "LocationUpdateService";

    /**
     * Kept so that the provider callbacks can run onHandleIntent again with the intent that
     * started this run.
     */
    private Intent mIntent = null;
    private String mLocationProvider;
    private LocationManager mLocationManager;
    /**
     * Set by stop() and cleared only in onCreate, so it lasts for the life of this service
     * instance.
     */
    private boolean mStopRequested;

    public LocationUpdateService() {
        super("LocationUpdateService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        mStopRequested = false;

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Integer division truncates, so 119,000 ms gives 1 minute.
     */
    public int age_minutes(final Location in) {
        return (int) (age_ms(in) / DateUtils.MINUTE_IN_MILLIS);
    }

    public long age_ms(final Location in) {
        // From API 17 on, the age comes from elapsed-realtime clocks, which do not move when the
        // wall clock is changed; older devices compare wall-clock times.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? age_ms_api_17(in) : age_ms_api_pre_17(in);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private long age_ms_api_17(final Location in) {
        // Nanoseconds go to milliseconds by dividing by 1,000,000; for example, 90,000,000,000 ns
        // gives 90,000 ms.
        return (SystemClock.elapsedRealtimeNanos() - in.getElapsedRealtimeNanos()) / 1000000;
    }

    private long age_ms_api_pre_17(final Location in) {
        return System.currentTimeMillis() - in.getTime();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "On Handle Intent");

        if (intent.getAction() != null) {
            Log.d(TAG, intent.getAction());
        }
        if (intent.getDataString() != null) {
            Log.d(TAG, intent.getDataString());
        }
        if (intent.getExtras() != null) {
            Log.d(TAG, intent.getExtras().toString());
        }

        mIntent = intent;

        // Can be null when no enabled provider is found, which the else branch below handles.
        mLocationProvider = getBestLocationProvider();

        if (mLocationProvider != null) {
            Log.d(TAG, "Location Provider: " + mLocationProvider);

            Location lastLocation = mLocationManager.getLastKnownLocation(mLocationProvider);
            // 24 * 60 = 1440 minutes, so a fix up to one day old is reused; this matches the daily
            // alarm interval. Anything older starts a fresh request.
            if (lastLocation != null && age_minutes(lastLocation) <= 24 * 60) {
                Log.d(TAG, "Using last known location");

                onLocationChanged(lastLocation);
            } else {
                Log.d(TAG, "Requesting Location Updates...");

                // With zero minimum time and distance, every update is delivered; the updates go
                // to the main looper rather than to the worker thread that runs onHandleIntent.
                mLocationManager.requestLocationUpdates(mLocationProvider, 0, 0F, this, Looper.getMainLooper());
            }
        } else {
            Log.d(TAG, "Location Provider Not Found");

            if (mIntent != null) {
            }
        }
    }

    private String getBestLocationProvider () {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);

        // true limits the choice to providers that are currently enabled.
        return mLocationManager.getBestProvider(criteria, true);
    }

    @Override
    public void onLocationChanged(final Location location) {
        final String registrationId = MainActivity.getGcmRegistrationId(this);
        Log.d(TAG, "On Location Changed Reg ID: " + registrationId);

        // Nothing is sent without a fix and a non-empty registration id. In that case the service
        // stops and the listener is removed at once, as there is nothing to wait for.
        if (location != null && registrationId.length() > 0) {
            // Each parameter goes into the query string of the REST URL, which is then sent as a
            // GET request.
            UrlBuilder builder = new UrlBuilder(Constants.WebsiteRestUrl());
            builder.addParam("method", "registerPush");
            builder.addParam("latitude", String.valueOf(location.getLatitude()));
            builder.addParam("longitude", String.valueOf(location.getLongitude()));
            builder.addParam("appname", "Xtreme411");
            builder.addParam("appversion", String.valueOf(MainActivity.getAppVersion(this)));
            builder.addParam("deviceuid", MainActivity.GetUniqueDeviceId(this));
            builder.addParam("devicetoken", registrationId);
            builder.addParam("devicename", "Android");
            builder.addParam("devicemodel", Build.MODEL);
            builder.addParam("deviceversion", String.valueOf(Build.VERSION.SDK_INT));
            builder.addParam("pushbadge", "enabled");
            builder.addParam("pushalert", "enabled");
            builder.addParam("pushsound", "enabled");

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(builder.toString())
                    .get()
                    .build();

            // enqueue returns at once and runs the request on OkHttp's threads, so stopping and
            // removing the listener happen inside the callbacks.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    stop();

                    mLocationManager.removeUpdates(LocationUpdateService.this);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    // The body is read in full into a string before it is closed; after this it
                    // cannot be read again.
                    final String responseStr = response.body().string();

                    Log.d(TAG, "Registration Response: " + responseStr);

                    response.body().close();

                    stop();

                    mLocationManager.removeUpdates(LocationUpdateService.this);
                }
            });
        } else {
            stop();

            mLocationManager.removeUpdates(this);
        }

        if (mIntent != null) {
            Log.d(TAG, "CompleteWakefulIntent");
        }
    }

    /**
     * stop() can be reached from both HTTP callbacks and from the no-data branch; the flag makes
     * sure stopSelf is called only once.
     */
    private void stop() {
        if (!mStopRequested) {
            Log.d(TAG, "stopSelf()");

            mStopRequested = true;

            stopSelf();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (!mStopRequested) {
            // The listener is removed before onHandleIntent runs again, so a fresh request for
            // updates does not leave two registrations in place.
            mLocationManager.removeUpdates(this);

            Log.d(TAG, "onStatusChanged: " + status + ". Calling onHandleIntent");

            onHandleIntent(mIntent);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (!mStopRequested) {
            // As in onStatusChanged, the lookup restarts only while no stop has been requested.
            mLocationManager.removeUpdates(this);

            Log.d(TAG, "onProviderEnabled: " + provider + ". Calling onHandleIntent");

            onHandleIntent(mIntent);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (!mStopRequested) {
            // Disabling a provider also restarts the lookup, so a different enabled provider may
            // be picked, or none.
            mLocationManager.removeUpdates(this);

            Log.d(TAG, "onProviderDisabled: " + provider + ". Calling onHandleIntent");

            onHandleIntent(mIntent);
        }
    }
}
