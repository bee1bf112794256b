/*
 * Lists clubs or adult stores from a remote web service, either as pages sorted by distance, as
 * the user's favorites, or as a local list of states. On create, a one-second timer waits for a
 * first location fix before it calls loadWebserviceContent; location updates are registered in
 * onResume and removed in onPause. loadWebserviceContent builds a GET URL from the page number,
 * search text, location, listing type and saved favorite ids, then fetches and parses the
 * XML-wrapped JSON reply on an AsyncTask and appends the items to the list adapter. The spinner,
 * search box and scroll listener share mFilterBy and mPage, and each calls resetListAdapter before
 * it reloads. Tapping a row opens a detail screen, a call dialog or a state screen, depending on
 * the filter.
 */
package com.tormeza.xtreme411.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.ClubsStoresListAdapter;
import com.tormeza.xtreme411.ClubsStoresSpinnerAdapter;
import com.tormeza.xtreme411.ClubsStoresStateListAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.ClubsStoresState;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.WebserviceClubAdultStoreResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import net.eledge.urlbuilder.UrlBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Registers itself as the LocationListener, so the location manager delivers fixes to
 * onLocationChanged below.
 */
public class ClubsStoresActivity extends ListActivity implements LocationListener {

    private static final String TAG = ClubsStoresActivity.class.getSimpleName();
    /**
     * The three titles are the spinner entries and also the values held in mFilterBy and saved in
     * the bundle. They are always compared with equalsIgnoreCase.
     */
    private static final String SPINNER_TITLE_DISTANCE = "Distance";
    private static final String SPINNER_TITLE_STATES = "States";
    private static final String SPINNER_TITLE_FAVORITES = "Favorites";

    // Static Types
    public static final String TYPE_ADULT_STORES = "TYPE_ADULT_STORES";
    public static final String TYPE_CLUBS = "TYPE_CLUBS";
    public static final String TYPE_PREFERRED = "TYPE_PREFERRED";

    // Extras
    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    // Components
    private EditText mSearchTextEdit;
    private Button mSearchButton;
    private Spinner mSpinner;
    private ListView mListView;
    private LinearLayout mProgressBarContainer;
    private TextView mProgressBarText;

    // Webservice
    protected WebserviceClubAdultStoreResponse mWebserviceResponse;
    /**
     * The page number sent as "page", starting at 1. Scrolling raises it before a load, a failed
     * load lowers it again, and resetListAdapter sets it back to 1.
     */
    private int mPage = 1;
    private String mType;

    // Analytics
    private Tracker mTracker;

    // Spinner Counter
    private int mSpinnerSelectionCounter = 0;

    // List Adapter & Data
    private ClubsStoresListAdapter mClubsStoresListAdapter;
    private ClubsStoresStateListAdapter mStateListAdapter;
    /**
     * Holds one of the three spinner titles. It decides which adapter the list shows, whether
     * scrolling loads more pages, and how searches and row taps behave.
     */
    protected String mFilterBy;

    // Location Updates
    private static final long MIN_LOCATION_TIME = 5000; // 5 seconds
    private static final float MIN_LOCATION_DISTANCE = 0; // no worry about min. distance

    // Location
    private static final int LOCATION_WAIT_TIME_MAX = 5; //wait 5 seconds
    private LocationManager mLocationManager;
    private String mLocationProvider;
    private Handler mMainHandler;
    private Timer mLocationTimer;
    /**
     * Changed only inside runnables posted to the main handler, so every read and write happens on
     * the UI thread.
     */
    private int mLocationTimerTicks = 0;
    /**
     * Holds only the first fix. Later fixes are ignored by onLocationChanged.
     */
    private Location mLocation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clubs_stores);

        // Analytics Tracker
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Reset Counter
        mPage = 1;
        mSpinnerSelectionCounter = 0;

        mSearchTextEdit = (EditText)findViewById(R.id.searchEditText);
        mSearchButton = (Button)findViewById(R.id.searchButton);
        mSpinner = (Spinner)findViewById(R.id.spinner);
        mListView = (ListView)findViewById(android.R.id.list);
        mProgressBarContainer = (LinearLayout)findViewById(R.id.progressBarContainer);

        // On Search
        mSearchTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchClicked(mSearchTextEdit);
                    handled = true;
                }
                return handled;
            }
        });
        mSearchTextEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The key's down and up both arrive here, and only the down searches.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        searchClicked(mSearchTextEdit);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Intent Extra
        mType = getIntent().getStringExtra(EXTRA_TYPE);
        if (mType.equalsIgnoreCase(TYPE_ADULT_STORES)) {
            setTitle("Adult Stores");
        } else if (mType.equalsIgnoreCase(TYPE_CLUBS)) {
            setTitle("Clubs");
        } else if (mType.equalsIgnoreCase(TYPE_PREFERRED)) {
            setTitle("Preferred Clubs & Adult Stores");
        }

        // Location Manager
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Filter Type
        mFilterBy = SPINNER_TITLE_DISTANCE;

        // Progress Element
        mProgressBarText = (TextView) findViewById(R.id.progressBarText);

        // List Adapter
        mClubsStoresListAdapter = new ClubsStoresListAdapter(this);
        mStateListAdapter = new ClubsStoresStateListAdapter(this);

        // List Setup
        mListView.setAdapter(mClubsStoresListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only on Distance or Favorites
                if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_DISTANCE) || mFilterBy.equalsIgnoreCase(SPINNER_TITLE_FAVORITES)) {

                    // Scrolled to the bottom of the list?
                    if (mListView.getChildCount() > 0 && mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 && mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()) {

                        // Make sure we have a webservice object
                        if (mWebserviceResponse != null) {

                            // Load next page if there are more available
                            if (mWebserviceResponse.getNextPage() > 0) {
                                // Scroll events keep arriving while a page loads, but
                                // mWebserviceResponse is null during the load, so they never reach
                                // this point. The log prints the page number before it is raised.
                                Log.d(TAG, "OnScroll Next Page: " + mPage);
                                mPage++;
                                loadWebserviceContent();
                            }
                        }
                    }
                }

            }
        });
        // The order of this array sets spinner positions 0 to 2. The restore loop below finds the
        // saved filter's index by matching the title.
        String[] spinnerItems = {SPINNER_TITLE_DISTANCE, SPINNER_TITLE_STATES, SPINNER_TITLE_FAVORITES};
        ClubsStoresSpinnerAdapter spinnerAdapter = new ClubsStoresSpinnerAdapter(this, spinnerItems);
        mSpinner.setAdapter(spinnerAdapter);

        // Saved Instance State?
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState. The list itself is not saved,
            // so mPage stays 1 and loading starts again from the first page.
            mFilterBy = savedInstanceState.getString("mFilterBy");
            // The restored search text is used by the first load the timer starts, so the search
            // survives a rotation.
            mSearchTextEdit.setText(savedInstanceState.getString("mSearch"));

            // Set Spinner To Saved Selection
            for (int i = 0; i < spinnerItems.length; i++) {
                String item = spinnerItems[i];
                // The saved filter is compared with each title in turn, and the spinner is moved
                // to the first match.
                if (mFilterBy.equalsIgnoreCase(item)) {
                    mSpinner.setSelection(i);
                    break;
                }
            }

            // Are we filtering by States?
            if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_STATES)) {
                // In States mode the list shows the state adapter, and resetListAdapter fills it
                // with a fresh state list.
                mListView.setAdapter(mStateListAdapter);
                Log.d(TAG, "savedInstanceState. Reset List Adapter: " + SPINNER_TITLE_STATES);
                resetListAdapter();
            }


        }

        // Main Handler for Location Timer
        mMainHandler = new Handler(this.getMainLooper());

        // Location Timer
        mLocationTimer = new Timer();
        // The first tick runs with no delay, and after that one tick runs every 1000 ms until the
        // timer is cancelled.
        mLocationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLocationTimerTicks++;

                        // Check Status
                        if (mLocationTimerTicks >= LOCATION_WAIT_TIME_MAX) {
                            // Cancelling stops further ticks, so the timer does not start more
                            // loads after this one.
                            mLocationTimer.cancel();
                            loadWebserviceContent();
                        } else {
                            // Loading GPS Location...
                            mProgressBarContainer.setVisibility(View.VISIBLE);
                            mProgressBarText.setText("Waiting for GPS... " + mLocationTimerTicks);

                            // A fix from onLocationChanged before the limit ends the wait early,
                            // and the first load then includes latitude and longitude.
                            if (mLocation != null) {
                                mLocationTimer.cancel();
                                loadWebserviceContent();
                            }
                        }
                    }
                });
            }
        }, 0, 1000);

        // On Selection
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int position, long id) {

                // Ignore default calls
                if (mSpinnerSelectionCounter > 0) {
                    // The adapter's item is the title string from spinnerItems, so it can be
                    // stored in mFilterBy directly.
                    mFilterBy = (String)mSpinner.getAdapter().getItem(position);

                    // Clear and Reset
                    if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_DISTANCE) || mFilterBy.equalsIgnoreCase(SPINNER_TITLE_FAVORITES)) {

                        // Switch List Adapter
                        mListView.setAdapter(mClubsStoresListAdapter);
                        Log.d(TAG, "mSpinner.setOnItemSelectedListener. Reset List Adapter: " + SPINNER_TITLE_DISTANCE + ", " + SPINNER_TITLE_FAVORITES);
                        // Clears the list and sets mPage to 1 before the reload, so the new
                        // filter's results start from the first page.
                        resetListAdapter();

                        loadWebserviceContent();
                    } else if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_STATES)) {
                        Log.d(TAG, "mSpinner.setOnItemSelectedListener. Reset List Adapter: " + SPINNER_TITLE_STATES);

                        // Switch List Adapter
                        mListView.setAdapter(mStateListAdapter);
                        // States mode needs no web request; the rows come from the adapter's own
                        // state list.
                        resetListAdapter();
                    }
                }

                // Increment Counter
                mSpinnerSelectionCounter++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are the ones onCreate reads back from savedInstanceState.
        outState.putString("mSearch", mSearchTextEdit.getText().toString());
        outState.putString("mFilterBy", mFilterBy);
        super.onSaveInstanceState(outState);
    }

    /**
     * Used for rows that are not premium. Offers to dial the venue's number or close the dialog.
     */
    private void openPhoneDialog(final ClubAdultStore clubStore) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(clubStore.getName())
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // Analytics Track Call Event
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Club/Adult Store")
                                    .setAction("Call")
                                    .setLabel(clubStore.getAnalyticsScreenName())
                                    .build());

                            // Removes spaces, parentheses, dashes and dots, so "(555) 123-4567"
                            // becomes tel:5551234567. The tel: URI is handed to whichever app
                            // handles ACTION_VIEW for it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + clubStore.getPhone().replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace(".", "")));
                            startActivity(intent);
                        } catch (Exception exception) {
                            // Any failure, such as a null phone value or no app able to handle the
                            // intent, shows this toast instead of crashing.
                            Toast.makeText(ClubsStoresActivity.this, "This Club/Store has no valid Phone Number", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter that matches mFilterBy, because the list view always
        // shows that adapter.
        if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_DISTANCE) || mFilterBy.equalsIgnoreCase(SPINNER_TITLE_FAVORITES)) {
            ClubAdultStore clubAdultStore = (ClubAdultStore)mClubsStoresListAdapter.getItem(position);

            // 1 = Premiere status
            if (clubAdultStore.getIsPremium().equalsIgnoreCase("1")) {
                startActivity(new Intent(this, ClubStoreActivity.class).putExtra("EXTRA_CLUB_STORE", clubAdultStore));
            } else {
                // Phone Dialog
                openPhoneDialog(clubAdultStore);
            }
        } else if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_STATES)) {
            // The state is passed on with the listing type, so the state screen can ask for the
            // same kind of venue.
            ClubsStoresState state = (ClubsStoresState)mStateListAdapter.getItem(position);
            startActivity(new Intent(this, StateClubsStoresActivity.class)
                    .putExtra("EXTRA_CLUB_STORE_STATE", state)
                    .putExtra(EXTRA_TYPE, mType));
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Gives the club list a new, empty list object instead of clearing the old one. onPostExecute
     * compares list identity, so responses from requests started before a reset are dropped.
     */
    private void resetListAdapter() {
        // Reset Page
        mPage = 1;

        // A new list is required here, because clearing the old one would leave its identity
        // unchanged and let a late response land in the new results.
        mClubsStoresListAdapter.setClubsAdultStores(new ArrayList<ClubAdultStore>(0));
        mClubsStoresListAdapter.notifyDataSetChanged();

        // Rebuilds the state list so that States mode shows every state again after a reset.
        mStateListAdapter.initStateList();
        mStateListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Stops location updates while paused. onResume registers them again. The location timer
        // keeps running, so the list still loads when the screen comes back.
        mLocationManager.removeUpdates(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks, so no timer runnable is posted after the activity is
        // destroyed.
        if (mLocationTimer != null) {
            mLocationTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Best Location Provider
        mLocationProvider = getBestLocationProvider();

        // Location provider available?
        if (mLocationProvider != null) {
            // Updates are delivered on the main looper, so onLocationChanged writes mLocation on
            // the same thread where the timer runnable reads it.
            mLocationManager.requestLocationUpdates(mLocationProvider, MIN_LOCATION_TIME, MIN_LOCATION_DISTANCE, this, Looper.getMainLooper());
        } else {

            // With no enabled provider, the dialog lets the user open location settings or load
            // without a location.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage("Please turn on GPS to view nearby clubs and stores")
                    .setTitle("Enable GPS")
                    .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog: stop waiting and load page 1 afresh
                            mLocationTimer.cancel();
                            resetListAdapter();
                            loadWebserviceContent();
                        }
                    })
                    .setPositiveButton("Turn it on", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User wants to proceed
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .create();
            dialog.show();
        }

        // GA Screen Name
        String screenName = null;
        // Uses the same type mapping as the title in onCreate. An unknown type sends no screen
        // view.
        if (mType.equalsIgnoreCase(TYPE_ADULT_STORES)) {
            screenName = "Adult Stores Listing";
        } else if (mType.equalsIgnoreCase(TYPE_CLUBS)) {
            screenName = "Clubs Listing";
        } else if (mType.equalsIgnoreCase(TYPE_PREFERRED)) {
            screenName = "Preferred Clubs & Adult Stores Listing";
        }
        if (screenName != null) {
            Log.i(TAG, "Setting screen name: " + screenName);
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        super.onResume();
    }

    /**
     * Asks for a coarse, medium-power provider that needs no speed or altitude.
     */
    private String getBestLocationProvider() {

        // Got nothing yet, go find one
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        // With true, getBestProvider considers only enabled providers and returns null when none
        // is enabled, which onResume uses to show the GPS dialog.
        return mLocationManager.getBestProvider(criteria, true);
    }

    /**
     * Clears the search text and reruns the search. In Distance or Favorites mode the request then
     * has no search parameter.
     */
    public void cancelClicked(View v) {

        // Reset Search
        mSearchTextEdit.setText("");

        // Do Search
        searchClicked(v);
    }

    /**
     * Reached from the search button, the keyboard search action, the Enter key and cancelClicked.
     */
    public void searchClicked(View v) {

        // Clear Search Focus
        mSearchTextEdit.clearFocus();

        // Reset List Data
        resetListAdapter();

        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchTextEdit.getWindowToken(), 0);

        // Remote search, or local State filter
        if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_DISTANCE) || mFilterBy.equalsIgnoreCase(SPINNER_TITLE_FAVORITES)) {
            loadWebserviceContent();
        } else if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_STATES)) {
            // The filtered states are rebuilt into a new list on each search. Whether a state
            // matches is decided by ClubsStoresState.matchesSearchQuery.
            mStateListAdapter.setFilteredStates(new ArrayList<ClubsStoresState>(0));

            for (ClubsStoresState state : mStateListAdapter.getStates()) {
                if (state.matchesSearchQuery(mSearchTextEdit.getText().toString())) {
                    mStateListAdapter.getFilteredStates().add(state);
                }
            }
            mStateListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests one page for the current filter, search, location and type, then appends the
     * results to the club list adapter. Called by the location timer, the scroll listener, the
     * spinner, search and the GPS dialog.
     */
    public void loadWebserviceContent() {
        Log.d(TAG, "Load Webservice Content");

        // URL Builder
        UrlBuilder urlBuilder = new UrlBuilder(Constants.WebsiteRestUrl());

        // Params
        urlBuilder.addParam("method", "getClubsAdultStores");
        // mPage is sent as given, so callers change it before calling (scroll adds one, reset sets
        // 1).
        urlBuilder.addParam("page", String.valueOf(mPage));

        // Search?
        if (mSearchTextEdit.getText().toString().length() > 0) {
            urlBuilder.addParam("search", mSearchTextEdit.getText().toString());
        }

        // Location Set?
        if (mLocation != null) {
            urlBuilder.addParam("latitude", String.valueOf(mLocation.getLatitude()));
            urlBuilder.addParam("longitude", String.valueOf(mLocation.getLongitude()));
        }

        // isClub param
        if (mType.equalsIgnoreCase(TYPE_ADULT_STORES)) {
            urlBuilder.addParam("isClub", String.valueOf(0));
        } else if (mType.equalsIgnoreCase(TYPE_CLUBS)) {
            urlBuilder.addParam("isClub", String.valueOf(1));
        } else if (mType.equalsIgnoreCase(TYPE_PREFERRED)) {
            urlBuilder.addParam("isPreferred", String.valueOf(1));
        }

        // Add Favorites?
        if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_FAVORITES)) {

            // Make array of ids from shared preferences
            SharedPreferences sp = getSharedPreferences("ClubAdultStoreFavorites", Context.MODE_PRIVATE);
            Map<String,?> keys = sp.getAll();
            if (keys.entrySet().size() > 0) {
                for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, ?> pairs = (Map.Entry<String, ?>) it.next();
                    urlBuilder.addParam("favorites[]", pairs.getKey());
                }
            } else {
                // Add just one blank favorite so an empty response is returned
                urlBuilder.addParam("favorites[]", "");
            }

        }

        // Background Thread to fetch calls
        final List<ClubAdultStore> clubsAdultStores = mClubsStoresListAdapter.getClubsAdultStores();
        // onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
        // thread, so only the first two touch views and fields.
        AsyncTask<UrlBuilder, Long, WebserviceClubAdultStoreResponse> task = new AsyncTask<UrlBuilder, Long, WebserviceClubAdultStoreResponse>() {
            @Override
            protected void onPostExecute(WebserviceClubAdultStoreResponse result) {
                // A search or filter change since the request replaced the list, and this answer
                // belongs to the old query.
                if (clubsAdultStores != mClubsStoresListAdapter.getClubsAdultStores()) {
                    return;
                }

                // Reset webservice response
                mWebserviceResponse = result;

                // Disable Progress
                mProgressBarContainer.setVisibility(View.GONE);

                // Is Valid Response?
                if (result != null) {
                    // New items are added after those already loaded, so page 2 appears below page
                    // 1.
                    mClubsStoresListAdapter.getClubsAdultStores().addAll(result.getItems());
                } else {
                    // A null result means a network, parse or non-success failure. mPage goes back
                    // to the last page that loaded, so a scroll that raised it from 2 to 3 ends at
                    // 2 again.
                    mPage--;
                }
                mClubsStoresListAdapter.notifyDataSetChanged();

                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                // Null the webservice response
                mWebserviceResponse = null;

                // Progress Bar Text
                mProgressBarText.setText("Loading...");

                // Enable Progress
                mProgressBarContainer.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected WebserviceClubAdultStoreResponse doInBackground(UrlBuilder... paramsList) {
                // Stays null unless the reply parses and its status is "success", which
                // onPostExecute treats as a failure.
                WebserviceClubAdultStoreResponse webserviceResponse = null;
                for (UrlBuilder urlBuilder : paramsList) {
                    String urlString = urlBuilder.toString();

                    // A new OkHttpClient is built for each request, and the loop runs once for
                    // each UrlBuilder passed to execute.
                    OkHttpClient httpClient = new OkHttpClient();
                    Request request = new Request.Builder().url(urlString).get().build();
                Response response = null;
                try {
                    response = httpClient.newCall(request).execute();

                    InputStream responseStream = response.body().byteStream();

                    try {
                        // The SAX parser feeds the stream to XMLHandler, whose data map supplies
                        // the "status" and "response" values read below.
                        XMLReader xmlreader= SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        XMLHandler xmlHandler = new XMLHandler();
                        xmlreader.setContentHandler(xmlHandler);

                        InputSource source = new InputSource(responseStream);
                        xmlreader.parse(source);

                        String status = xmlHandler.getData().get("status");

                        if (status != null) {
                            if (status.equalsIgnoreCase("success")) {

                                // Parse main part of response
                                String returnString = xmlHandler.getData().get("response");

                                Gson gson = new Gson();
                                webserviceResponse = gson.fromJson(returnString, WebserviceClubAdultStoreResponse.class);
                            }
                        }

                    } catch(Exception e) {
                        // Parser or JSON errors are logged and leave the result null.
                        Log.e(TAG, e.getMessage(), e);
                    }

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    // Closing the body in finally releases the connection whether or not parsing
                    // succeeded.
                    if (response != null) {
                        response.body().close();
                    }
                }
                }
                return webserviceResponse;
            }

        };
        try {
            // A task that fails to start is only logged, and the progress bar stays as it was.
            task.execute(urlBuilder);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is kept, and it is passed to the list adapter along with being
        // stored. The URL uses it from then on.
        if (mLocation == null) {
            // Save Current Location
            mLocation = location;

            mClubsStoresListAdapter.setLocation(mLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}
