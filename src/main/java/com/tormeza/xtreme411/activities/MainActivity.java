package com.tormeza.xtreme411.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Deal;
import com.tormeza.xtreme411.models.Event;
import com.tormeza.xtreme411.models.WebserviceClubAdultStoreResponse;
import com.tormeza.xtreme411.models.WebserviceDealResponse;
import com.tormeza.xtreme411.models.WebserviceEventResponse;
import com.tormeza.xtreme411.receivers.OnUpgradeReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.eledge.urlbuilder.UrlBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MainActivity extends Activity implements LocationListener {

    public final static String GCM_EXTRA_MESSAGE    = "message";
    public final static String PREFS_STR_NOT_FOUND_VAL  = "NOT FOUND";
    public final static String GCM_PROPERTY_REG_ID      = "registration_id";
    public final static String GCM_PROPERTY_APP_VERSION = "appVersion";

    private final static String TAG = "MainActivity";
    private final static String GCM_SENDER_ID = "461048726428";
    /**
     * 1600 m is slightly under one mile, which is about 1609 m.
     */
    private final static float MIN_LOCATION_DISTANCE = 1600.0f;   // 1 mile
    private final static long  MIN_LOCATION_TIME     = 20 *1000L; // 20 seconds = 20,000 milliseconds

    private LocationManager mLocationManager;
    private String mLocationProvider;
    private Timer mLocationTimer;
    private Location mLocation = null;
    private GoogleCloudMessaging mGcm;
    private String mGcmRegistrationId;
    private Context mContext;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content layout
        setContentView(R.layout.activity_main);

        // Store the device id
        PutUniqueDeviceId(this,Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

        // Get tracker
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Store the context
        mContext = this;

        // Get the location manager
        mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // check if we came here from a link
        try {
            String appData = getIntent().getDataString();
            if (appData != null) {
                Uri eventUri = getIntent().getData();
                // Only links whose host contains "launch" are treated as deep links. Any other
                // incoming data is ignored.
                if (eventUri.getHost().contains("launch")) {
                    // Everything after the last '?' is treated as the query, so a '?' inside a
                    // value would cut the query short.
                    int i = appData.lastIndexOf("?");
                    if (i != -1) {
                        String query = appData.substring(i + 1, appData.length());
                        Map<String,String> pairs = splitQuery(query);
                        // Keys are checked in query order, and the first one that matches ends the
                        // loop. For "deal=5&event=9", only the deal is loaded.
                        for (String key : pairs.keySet()) {
                            Log.i(TAG,String.format("%s: %s",key,pairs.get(key)));
                            if (key.equalsIgnoreCase("event")) {
                                loadEvent(pairs.get(key));
                                break;
                            } else if (key.equalsIgnoreCase("club")) {
                                loadClubStore(pairs.get(key));
                                break;
                            } else if (key.equalsIgnoreCase("store")) {
                                loadClubStore(pairs.get(key));
                                break;
                            } else if (key.equalsIgnoreCase("deal")) {
                                loadDeal(pairs.get(key));
                                break;
                            } else if (key.equalsIgnoreCase("message")) {
                                // Send view to the google analytics
                                _sendNotificationToAnalytics(pairs.get(key));

                                // Notify the user
                                Dialog dialog = new AlertDialog.Builder(mContext).setTitle("Notification").setMessage(pairs.get(key)).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                    }
                                }).create();
                                dialog.show();
                                break;

                            }

                        }

                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Get the best location provider
        mLocationProvider = getBestLocationProvider();

        // Found a location provider?
        if (mLocationProvider != null) {

            // Get the last known location from the provider
            if (mLocationManager.getLastKnownLocation(mLocationProvider) != null) {

                // Store the location
                mLocation = mLocationManager.getLastKnownLocation(mLocationProvider);

                // Check for google play services
                if (checkPlayServices()) {
                    // Get the instance of the cloud messaging
                    mGcm = GoogleCloudMessaging.getInstance(mContext);
                    mGcmRegistrationId = getGcmRegistrationId(mContext);
                    Log.i(TAG, "REGID: " + mGcmRegistrationId);
                    if (mGcmRegistrationId.isEmpty()) {
                        registerInBackground();
                    } else {
                        sendRegistrationIdToBackend();
                    }
                }

            } else {

                // Use a timer to wait for a location to be determined
                mLocationTimer = new Timer();
                // Polls every 1000 ms, starting at once (delay 0), until the provider has a last
                // known location. This runs on the Timer's own thread, not the UI thread. The task
                // cancels its own Timer, and onPause also cancels it.
                mLocationTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        if (mLocationManager.getLastKnownLocation(mLocationProvider) != null) {

                            // Store the location
                            mLocation = mLocationManager.getLastKnownLocation(mLocationProvider);

                            // Check for google play services
                            if (checkPlayServices()) {
                                // Get the instance of the cloud messaging
                                mGcm = GoogleCloudMessaging.getInstance(mContext);
                                mGcmRegistrationId = getGcmRegistrationId(mContext);
                                Log.i(TAG, "REGID: " + mGcmRegistrationId);
                                if (mGcmRegistrationId.isEmpty()) {
                                    registerInBackground();
                                } else {
                                    sendRegistrationIdToBackend();
                                }
                            }

                            // Since we got a location, we cancel the timer
                            mLocationTimer.cancel();
                        }

                    }
                }, 0, 1000);
            }

        } else {

            // Check for google play services
            if (checkPlayServices()) {

                // Get the instance of the cloud messaging
                mGcm = GoogleCloudMessaging.getInstance(mContext);
                mGcmRegistrationId = getGcmRegistrationId(mContext);
                Log.i(TAG,"REGID: " + mGcmRegistrationId);
                if (mGcmRegistrationId.isEmpty()) {
                    registerInBackground();
                } else {
                    sendRegistrationIdToBackend();
                }

            }

        }

        // Set up the upgrade alarm
        OnUpgradeReceiver.SetupAlarm(mContext);

        // Check for google play services
        if (checkPlayServices()) {

            // Get the instance of the cloud messaging
            mGcm = GoogleCloudMessaging.getInstance(mContext);
            mGcmRegistrationId = getGcmRegistrationId(mContext);
            Log.i(TAG, "REGID: " + mGcmRegistrationId);
            if (mGcmRegistrationId.isEmpty()) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend();
            }

        }

    }

    /**
     * The second argument to getBestProvider limits the choice to enabled providers, so this
     * returns null when none is enabled. onCreate and onResume treat null as "no location
     * available".
     */
    private String getBestLocationProvider() {
        // Our criteria to get the proper location provider
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        return mLocationManager.getBestProvider(criteria, true);
    }

    /**
     * Returns "" when nothing is stored, or when the stored id was saved under a different
     * versionCode. An empty result is the caller's cue to register again.
     */
    public static String getGcmRegistrationId(Context context) {
        String registrationId;
        final SharedPreferences prefs = getGCMPreferences(context);
        registrationId = prefs.getString(GCM_PROPERTY_REG_ID,"");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
        } else {
            // Check if app was updated; if so, it must clear the registration ID since the existing regID is not guaranteed to work with the new app version.
            int registeredVersion = prefs.getInt(GCM_PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG,"App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    public static SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after this class's simple name. Renaming MainActivity
        // would switch to a new file, and the stored registration would be lost.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
    }

    /**
     * Returns versionCode, the integer stored alongside the registration id and compared against
     * it.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is not expected to fail, so the checked exception
            // is turned into an unchecked one.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * mGcm.register blocks, so it runs in doInBackground. The id is sent to the backend first and
     * saved locally second. On an IOException neither step happens, so the next start finds no id
     * and tries again.
     */
    private void registerInBackground() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // The task can run before any earlier branch has created mGcm.
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    mGcmRegistrationId = mGcm.register(GCM_SENDER_ID);
                    msg = "Device registered, registration ID=" + mGcmRegistrationId;
                    Log.i(TAG, msg);
                    sendRegistrationIdToBackend();
                    // Saves the id together with the current versionCode. That pairing is what
                    // lets getGcmRegistrationId drop the id after an upgrade.
                    storeRegistrationId(mContext, mGcmRegistrationId);
                } catch (IOException ex) {
                    msg = "Error: " + ex.getMessage();
                    Log.i(TAG, msg, ex);
                }
                return msg;
            }
            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
            }
        };
        // Passing no arguments is fine because doInBackground ignores its params.
        task.execute(null, null, null);
    }

    /**
     * Reports the push token and device details to the web service with a GET request. Latitude
     * and longitude are added only once a location is known. deviceuid reads "NOT FOUND" if no id
     * was ever stored.
     */
    private void sendRegistrationIdToBackend() {

        // Build the url for registering
        UrlBuilder paramsList = new UrlBuilder(Constants.WebsiteRestUrl());
        if (mLocation != null) {
            paramsList.addParam("latitude",String.valueOf(mLocation.getLatitude()));
            paramsList.addParam("longitude", String.valueOf(mLocation.getLongitude()));
        }
        paramsList.addParam("method","registerPush");
        paramsList.addParam("appname","Xtreme411");
        paramsList.addParam("appversion",String.valueOf(getAppVersion(mContext)));
        paramsList.addParam("deviceuid",GetUniqueDeviceId(mContext));
        paramsList.addParam("devicetoken",mGcmRegistrationId);
        paramsList.addParam("devicename","Android");
        paramsList.addParam("devicemodel",android.os.Build.MODEL);
        paramsList.addParam("deviceversion",String.valueOf(android.os.Build.VERSION.SDK_INT));
        paramsList.addParam("pushbadge","enabled");
        paramsList.addParam("pushalert","enabled");
        paramsList.addParam("pushsound","enabled");

        Log.d(TAG, "GetQuery: " + paramsList.toString());

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(paramsList.toString()).get().build();
        // enqueue returns immediately. Both callbacks run on an OkHttp worker thread, so they must
        // not touch views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body, and the body is closed afterwards.
                Log.d(TAG, response.body().string());

                // Close the input stream
                response.body().close();
            }
        });

    }

    /**
     * commit() writes synchronously. Here it is called from registerInBackground's worker thread,
     * not the UI thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId " + regId);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCM_PROPERTY_REG_ID, regId);
        editor.putInt(GCM_PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Called whenever we need to free resources
     */
    @Override
    protected void onPause() {

        // Cancel if we are currently waiting on it
        if (mLocationTimer != null) {
            mLocationTimer.cancel();
        }

        // Stop the location listener since we do not need GPS data now
        mLocationManager.removeUpdates(this);

        super.onPause();
    }

    /**
     * Called whenever we need to reallocate resources
     */
    @Override
    protected void onResume() {

        // Check for google play services
        checkPlayServices();

        // Get the best provider
        mLocationProvider = getBestLocationProvider();

        // Found a valid location provider?
        if (mLocationProvider != null) {

            // Bind to the location manager with min location time and min location distance.
            mLocationManager.requestLocationUpdates(mLocationProvider, MIN_LOCATION_TIME, MIN_LOCATION_DISTANCE, this,Looper.getMainLooper());

        } else {

            AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Please turn on GPS to view nearby clubs and stores");
            alertDialogBuilder.setTitle("Enable GPS");
            alertDialogBuilder.setNegativeButton("Not now",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,int id) {
                    // Check for google play services
                    if (checkPlayServices()) {
                        // Get the instance of the cloud messaging
                        mGcm = GoogleCloudMessaging.getInstance(mContext);
                        mGcmRegistrationId = getGcmRegistrationId(mContext);
                        Log.i(TAG, "REGID: " + mGcmRegistrationId);
                        if (mGcmRegistrationId.isEmpty()) {
                            registerInBackground();
                        }
                    }
                }
            });

            alertDialogBuilder.setPositiveButton("Turn it on",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,int id) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }

        // Send screen view to the google analytics
        String screenName = "Main";
        Log.i(TAG, "Setting screen name: " + screenName);
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false. A recoverable error shows the Play Services
        // dialog. Anything else finishes the activity as well.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // PLAY_SERVICES_RESOLUTION_REQUEST is the request code attached to the error
                // dialog. The location timer calls this from its own thread, so the dialog is
                // shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, MainActivity.this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else {
                Log.d(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    // Send notification view event to Analytics
    private void _sendNotificationToAnalytics(String label) {
        // Send view to the google analytics
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Notifications")
                .setAction("View")
                .setLabel(label)
                .build());

    }

    private void showEvent(Event event) {

        // Send view to the google analytics
        _sendNotificationToAnalytics(event.getScreenName());

        // Build the list of events
        List<Event> notifications = new ArrayList<Event>(1);
        notifications.add(event);

        // Start the activity
        Intent evt = new Intent(MainActivity.this, EventActivity.class);
        evt.putExtra("EXTRA_EVENT", event);
        evt.putParcelableArrayListExtra("EXTRA_EVENTS", (ArrayList<? extends Parcelable>) notifications);
        startActivity(evt);

    }

    private void showDeal(Deal deal) {

        // Send view to the google analytics
        _sendNotificationToAnalytics(deal.getAnalyticsScreenName());

        // Build the list of deals
        List<Deal> deals = new ArrayList<Deal>(1);
        deals.add(deal);

        // Start the activity
        Intent dealIntent = new Intent(MainActivity.this, DealActivity.class);
        dealIntent.putExtra("EXTRA_DEAL", deal);
        dealIntent.putParcelableArrayListExtra("EXTRA_DEALS", (ArrayList<? extends Parcelable>) deals);
        startActivity(dealIntent);

    }

    private void showClubStore(ClubAdultStore clubStore) {

        // Send view to the google analytics
        _sendNotificationToAnalytics(clubStore.getAnalyticsScreenName());

        // Start the activity
        Intent intent = new Intent(MainActivity.this, ClubStoreActivity.class);
        intent.putExtra("EXTRA_CLUB_STORE", clubStore);
        startActivity(intent);

    }

    /**
     * Fetches the event with the given id and shows the first item returned. The activity opens
     * only when a result is found. Errors and empty results are logged or ignored.
     */
    private void loadEvent(String id) {
        UrlBuilder paramsList = new UrlBuilder(Constants.WebsiteRestUrl());
        paramsList.addParam("method","getEvents");
        paramsList.addParam("id",id);
        AsyncTask<UrlBuilder, Long, Event> webserviceTask = new AsyncTask<UrlBuilder, Long, Event>() {
            protected void onPostExecute(Event result) {
                if (result != null) {
                    showEvent(result);
                }
                super.onPostExecute(result);
            }

            protected void onPreExecute() {
                super.onPreExecute();
            }

            // The loop runs once, because execute is given a single UrlBuilder. The first
            // successful URL wins.
            protected Event doInBackground(UrlBuilder... urls) {
                for (UrlBuilder url : urls) {
                    try {

                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(url.toString()).get().build();
                        Response response = client.newCall(request).execute();
                        InputStream result = response.body().byteStream();

                        try {

                            // process send url to parser
                            SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                            // get the xml reader
                            XMLReader xr = sp.getXMLReader();
                            // do not resolve external entities
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            // create a new handler for result
                            XMLHandler xh = new XMLHandler();
                            // set handler
                            xr.setContentHandler(xh);
                            // process the information
                            xr.parse(new InputSource(result));
                            // close the connection
                            response.body().close();

                            // The reply is XML with a "status" field and a "response" field. The
                            // "response" text is JSON that Gson maps to the response class. Any
                            // status other than "success" (in any case) gives null.
                            String status = xh.getData().get("status");
                            if (status != null && status.equalsIgnoreCase("success")) {
                                String json = xh.getData().get("response");
                                WebserviceEventResponse eventResponse = new Gson().fromJson(json, WebserviceEventResponse.class);
                                List<Event> events = eventResponse.getItems();
                                // An empty item list also gives null, so nothing is shown.
                                if (events.size() > 0) {
                                    return events.get(0);
                                }
                            }

                        } catch (Exception e) {
                            // close the connection
                            response.body().close();
                            // Error - keep trying
                            Log.d(TAG, e.getMessage(), e);
                        }

                    } catch (IOException ex) {
                        // Error - keep trying
                        Log.d(TAG, ex.getMessage(), ex);
                    }
                }
                return null;

            }
        };
        webserviceTask.execute(paramsList);

    }

    /**
     * Same flow as loadEvent, using method getDeals. The stored customer id is sent too, and that
     * value is "NOT FOUND" when none has been saved.
     */
    private void loadDeal(String id) {
        UrlBuilder paramsList = new UrlBuilder(Constants.WebsiteRestUrl());
        paramsList.addParam("method","getDeals");
        paramsList.addParam("id",id);
        paramsList.addParam("customerId",MainActivity.GetCustomerId(this));
        AsyncTask<UrlBuilder, Long, Deal> webserviceTask = new AsyncTask<UrlBuilder, Long, Deal>() {
            protected void onPostExecute(Deal result) {
                if (result != null) {
                    showDeal(result);
                }
                super.onPostExecute(result);
            }

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected Deal doInBackground(UrlBuilder... urls) {
                for (UrlBuilder url : urls) {
                    Response response = null;
                    try {

                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(url.toString()).get().build();
                        response = client.newCall(request).execute();
                        InputStream result = response.body().byteStream();

                        // process send url to parser
                        SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                        // get the xml reader
                        XMLReader xr = sp.getXMLReader();
                        // do not resolve external entities
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        // create a new handler for result
                        XMLHandler xh = new XMLHandler();
                        // set handler
                        xr.setContentHandler(xh);
                        // process
                        xr.parse(new InputSource(result));

                        String status = xh.getData().get("status");
                        if (status != null && status.equalsIgnoreCase("success")) {
                            String json = xh.getData().get("response");
                            WebserviceDealResponse dealResponse = new Gson().fromJson(json, WebserviceDealResponse.class);
                            List<Deal> deals = dealResponse.getItems();
                            if (deals.size() > 0) {
                                return deals.get(0);
                            }
                        }

                    } catch (IOException ex) {
                        // Error - keep trying
                        Log.d(TAG, ex.getMessage(), ex);
                    } catch (SAXException e) {
                        Log.d(TAG, e.getMessage(), e);
                    } catch (ParserConfigurationException e) {
                        Log.d(TAG, e.getMessage(), e);
                    } finally {
                        // close the connection
                        if (response != null) {
                            response.body().close();
                        }
                    }
                }
                return null;

            }
        };
        webserviceTask.execute(paramsList);

    }

    /**
     * Same flow as loadEvent, using method getClubsAdultStores. Deep links for both "club" and
     * "store" end up here.
     */
    private void loadClubStore(String id) {
        UrlBuilder paramsList = new UrlBuilder(Constants.WebsiteRestUrl());
        paramsList.addParam("method","getClubsAdultStores");
        paramsList.addParam("id",id);
        AsyncTask<UrlBuilder, Long, ClubAdultStore> webserviceTask = new AsyncTask<UrlBuilder, Long, ClubAdultStore>() {
            protected void onPostExecute(ClubAdultStore result) {
                if (result != null) {
                    showClubStore(result);
                }
                super.onPostExecute(result);
            }

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected ClubAdultStore doInBackground(UrlBuilder... urls) {
                for (UrlBuilder url : urls) {
                    Response response = null;
                    try {

                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(url.toString()).get().build();
                        response = client.newCall(request).execute();
                        InputStream result = response.body().byteStream();

                        // process send url to parser
                        SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                        // get the xml reader
                        XMLReader xr = sp.getXMLReader();
                        // do not resolve external entities
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        // create a new handler for result
                        XMLHandler xh = new XMLHandler();
                        // set handler
                        xr.setContentHandler(xh);
                        // process the information
                        xr.parse(new InputSource(result));

                        String status = xh.getData().get("status");
                        if (status != null && status.equalsIgnoreCase("success")) {
                            String json = xh.getData().get("response");
                            WebserviceClubAdultStoreResponse storeResponse = new Gson().fromJson(json, WebserviceClubAdultStoreResponse.class);
                            List<ClubAdultStore> clubs = storeResponse.getItems();
                            if (clubs.size() > 0) {
                                return clubs.get(0);
                            }
                        }

                    } catch (IOException ex) {
                        // Error - keep trying
                        Log.d(TAG, ex.getMessage(), ex);
                    } catch (SAXException e) {
                        Log.d(TAG, e.getMessage(), e);
                    } catch (ParserConfigurationException e) {
                        Log.d(TAG, e.getMessage(), e);
                    } finally {
                        // close the connection
                        if (response != null) {
                            response.body().close();
                        }
                    }
                }
                return null;

            }
        };
        webserviceTask.execute(paramsList);

    }

    /**
     * Gets the preferred clubs or stores
     * @param v The view object
     */
    public void preferredClicked(View v) {
        // Launch the activity for the preferred clubs and stores
        Intent intent = new Intent(v.getContext(), ClubsStoresActivity.class);
        // ClubsStoresActivity reads EXTRA_TYPE to decide which list to show. The same activity
        // serves preferred, clubs and adult stores.
        intent.putExtra("EXTRA_TYPE", "TYPE_PREFERRED");
        startActivity(intent);
    }



    /**
     * Handles when the clubs button is clicked. This will present the
     * clubs activity to the users
     * @param v The view object
     */
    public void clubsClicked(View v) {
        // Launch the activity for the clubs
        Intent intent = new Intent(v.getContext(),ClubsStoresActivity.class);
        intent.putExtra("EXTRA_TYPE", "TYPE_CLUBS");
        startActivity(intent);
    }

    /**
     * Handles when the adult stores button is clicked. This will
     * present the adult stores activity to the users
     * @param v The view object
     */
    public void adultStoresClicked(View v) {
        // Launch the activity for the adult stores
        Intent intent = new Intent(v.getContext(),ClubsStoresActivity.class);
        intent.putExtra("EXTRA_TYPE","TYPE_ADULT_STORES");
        startActivity(intent);
    }

    /**
     * Handles when the events button is clicked. This will present
     * the events activity to the users
     * @param v The view object
     */
    public void eventsClicked(View v) {
        // Launch the events activity
        Intent intent = new Intent(v.getContext(),EventsActivity.class);
        startActivity(intent);
    }

    /**
     * Handles when the deals button is clicked. This will present the
     * deals activity to the users
     * @param v The view object
     */
    public void dealsClicked(View v) {
        // Launch the deals activity
        Intent intent = new Intent(v.getContext(),DealsActivity.class);
        startActivity(intent);
    }

    /**
     * Handles when the careers button is clicked. This will present
     * the careers activity to the users
     * @param v The view object
     */
    public void careersClicked(View v) {
        // Launch the careers activity
        Intent intent = new Intent(v.getContext(),CareersActivity.class);
        startActivity(intent);
    }

    /**
     * Handles when the news button is clicked. This will present
     * the news activity to the users
     * @param v The view object
     */
    public void newsClicked(View v) {
        // Launch the news activity
        Intent intent = new Intent(v.getContext(),NewsActivity.class);
        startActivity(intent);
    }

    /**
     * Handles when the interviews button is clicked. This will
     * present the interviews activity to the users
     * @param v The view object
     */
    public void interviewsClicked(View v) {
        // Launch the interviews activity
        Intent intent = new Intent(v.getContext(),InterviewsActivity.class);
        startActivity(intent);
    }


    /**
     * Splits a raw query such as "event=12&x=a%20b" into {event: "12", x: "a b"}, decoding both
     * sides as UTF-8 (URLDecoder also turns '+' into a space). A pair without '=' is skipped. A
     * LinkedHashMap keeps keys in query order, which onCreate relies on to act on the first
     * recognised key. A repeated key keeps its first position but takes the last value.
     */
    public Map<String,String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String,String> query_pairs = new LinkedHashMap<String,String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx == -1) {
                continue;
            }
            query_pairs.put(URLDecoder.decode(pair.substring(0,idx),"UTF-8"), URLDecoder.decode(pair.substring(idx + 1),"UTF-8"));
        }
        return query_pairs;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Store the new location
        mLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * One preferences file holds the device id, the customer id and the rewards number.
     */
    public static SharedPreferences GetUniqueDeviceIdSharedPreferences(Context context) {
        return context.getSharedPreferences("unique_device_id",MODE_PRIVATE);
    }

    /**
     * Returns PREFS_STR_NOT_FOUND_VAL when no id has been stored. GetCustomerId and
     * GetRewardsNumber follow the same rule.
     */
    public static String GetUniqueDeviceId(Context context) {
        return GetUniqueDeviceIdSharedPreferences(context).getString("unique_device_id",PREFS_STR_NOT_FOUND_VAL);
    }

    public static void PutCustomerId(Context context, String customerId) {
        SharedPreferences.Editor editor = GetUniqueDeviceIdSharedPreferences(context).edit();
        editor.putString("customer_id",customerId);
        // apply() saves in the background, and the new value is visible to reads in this process
        // at once.
        editor.apply();
    }

    public static void PutRewardsNumber(Context context, String rewardsNumber) {
        SharedPreferences.Editor editor = GetUniqueDeviceIdSharedPreferences(context).edit();
        editor.putString("rewards_number",rewardsNumber);
        editor.apply();
    }

    /**
     * onCreate calls this on every start with Settings.Secure.ANDROID_ID, overwriting any earlier
     * value.
     */
    public static void PutUniqueDeviceId(Context context, String uniqueDeviceId) {
        SharedPreferences.Editor editor = GetUniqueDeviceIdSharedPreferences(context).edit();
        editor.putString("unique_device_id",uniqueDeviceId);
        editor.apply();
    }

    public static String GetCustomerId(Context context) {
        return GetUniqueDeviceIdSharedPreferences(context).getString("customer_id",PREFS_STR_NOT_FOUND_VAL);
    }

    public static String GetRewardsNumber(Context context) {
        return GetUniqueDeviceIdSharedPreferences(context).getString("rewards_number",PREFS_STR_NOT_FOUND_VAL);
    }

}
