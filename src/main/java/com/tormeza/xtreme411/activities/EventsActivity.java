/*
 * Lists events fetched page by page from a web service, with a search box and a spinner that picks
 * a sort or a favorites-only filter. A spinner change, a search, a cancel, or "Not now" in the
 * location dialog empties the list, sets the page back to 1 and calls loadWebserviceContent;
 * scrolling to the bottom raises the page and calls it again. That method builds a GET URL from
 * the page, search text, last known location and filter, then fetches on a background task, reads
 * an XML envelope with SAX, decodes its JSON payload with Gson and appends the items. Location
 * updates are requested on resume, removed on pause and passed to the list adapter. Tapping a row
 * opens EventActivity with every loaded event.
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
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.EventsListAdapter;
import com.tormeza.xtreme411.EventsSpinnerAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Event;
import com.tormeza.xtreme411.models.WebserviceEventResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.xml.parsers.SAXParserFactory;

import net.eledge.urlbuilder.UrlBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EventsActivity extends ListActivity implements LocationListener {
    private static final String TAG = EventsActivity.class.getSimpleName();
    /**
     * Passed to requestLocationUpdates as minimum time in milliseconds and minimum distance in
     * meters, so fixes arrive at most every 20 seconds and only after 1600 m of movement.
     */
    private static final long MIN_LOCATION_TIME = 20000;
    private static final float MIN_LOCATION_DISTANCE = 1600;
    public static final String PREFS_NAME_EVENTS = "PREFS_NAME_EVENTS";
    public static final String PREFS_EVENTS_VALUE_EVENTS = "PREFS_NAME_EVENTS";
    /**
     * These titles are the spinner items and the values mFilterBy takes; Date, Ongoing and
     * Distance are also sent as the sortType parameter.
     */
    private static final String SPINNER_TITLE_DISTANCE = "Distance";
    private static final String SPINNER_TITLE_DATE = "Date";
    private static final String SPINNER_TITLE_ONGOING = "Ongoing";
    private static final String SPINNER_TITLE_FAVORITES = "Favorites";

    private Tracker mTracker;
    private EditText mSearchTextEdit;
    private Button mSearchButton;
    private ListView mListView;
    private Spinner mSpinner;
    /**
     * Page number for the next request, starting at 1; raised before a load-more, lowered again
     * when a fetch returns nothing, and reset to 1 by resetListAdapter.
     */
    private int mPage;
    private EventsListAdapter mEventsListAdapter;
    private Timer mLocationTimer;
    private LinearLayout mProgressBarContainer;
    private TextView mProgressBarText;
    private String mLocationProvider;
    private LocationManager mLocationManager;
    /**
     * Null while a request is in flight (onPreExecute clears it) and afterwards the last response,
     * whose next-page value decides whether scrolling may load more.
     */
    protected WebserviceEventResponse mWebserviceResponse;
    protected String mFilterBy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mPage = 1;
        mSearchTextEdit = (EditText)findViewById(R.id.searchEditText);
        mSearchButton = (Button)findViewById(R.id.searchButton);
        mSpinner = (Spinner)findViewById(R.id.spinner);
        mListView = (ListView)findViewById(android.R.id.list);
        mProgressBarContainer = (LinearLayout)findViewById(R.id.progressBarContainer);
        // Handles the keyboard's search action; the key listener below covers a hardware Enter
        // key.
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

        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mFilterBy = SPINNER_TITLE_DISTANCE;
        mProgressBarText = (TextView)findViewById(R.id.progressBarText);

        mEventsListAdapter = new EventsListAdapter(this);
        mListView.setAdapter(mEventsListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when the last adapter row is visible with its bottom inside the
                // list and the last response reports a next page above 0. Because
                // mWebserviceResponse is null during a load, further scroll events in that time
                // start no extra requests.
                if ((mFilterBy.equalsIgnoreCase(SPINNER_TITLE_ONGOING) ||
                        mFilterBy.equalsIgnoreCase(SPINNER_TITLE_DISTANCE) ||
                        mFilterBy.equalsIgnoreCase(SPINNER_TITLE_FAVORITES) ||
                        mFilterBy.equalsIgnoreCase(SPINNER_TITLE_DATE)) &&
                        mListView.getChildCount() > 0 &&
                        mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 &&
                        mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight() &&
                        mWebserviceResponse != null &&
                        mWebserviceResponse.getNextPage() > 0) {
                    //It is scrolled all the way down at this point
                    mPage++;
                    loadWebserviceContent();
                }
            }
        });

        String[] spinnerTitles = new String[]{ SPINNER_TITLE_DISTANCE, SPINNER_TITLE_DATE, SPINNER_TITLE_ONGOING, SPINNER_TITLE_FAVORITES };
        mSpinner.setAdapter(new EventsSpinnerAdapter(this, spinnerTitles));

        // Restores page, filter and search text saved in onSaveInstanceState and selects the
        // spinner entry whose title matches the saved filter, ignoring case.
        if (savedInstanceState != null) {
            mPage = savedInstanceState.getInt("mPage", 1);
            mFilterBy = savedInstanceState.getString("mFilterBy");
            mSearchTextEdit.setText(savedInstanceState.getString("mSearch"));

            for (int i = 0; i < spinnerTitles.length; i++) {
                if (mFilterBy.equalsIgnoreCase(spinnerTitles[i])) {
                    mSpinner.setSelection(i);
                    break;
                }
            }
        }

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
                // The chosen title becomes the filter, then the list is emptied and the page reset
                // to 1 before fetching, so results of different filters never mix.
                mFilterBy = (String)mSpinner.getAdapter().getItem(position);
                mListView.setAdapter(mEventsListAdapter);
                resetListAdapter();
                loadWebserviceContent();
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {}
        });
    }

    /**
     * Stores the values under the keys that onCreate reads back when the activity is recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("mPage", mPage);
        outState.putString("mSearch", mSearchTextEdit.getText().toString());
        outState.putString("mFilterBy", mFilterBy);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Event event = (Event) mEventsListAdapter.getItem(position);
        Intent intent = new Intent(this, EventActivity.class);
        intent.putExtra(EventActivity.EXTRA_EVENT, event);
        // Passes the whole loaded list so EventActivity can page through it; the raw cast needs
        // getEvents to return an ArrayList.
        intent.putParcelableArrayListExtra(EventActivity.EXTRA_EVENTS, (ArrayList) mEventsListAdapter.getEvents());
        startActivity(intent);
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Installs a new empty list object rather than clearing the old one; onPostExecute compares
     * against the list captured at request time, so this swap is what makes a pending response get
     * dropped.
     */
    private void resetListAdapter() {
        mPage = 1;
        mEventsListAdapter.setEvents(new ArrayList<Event>(0));
        mEventsListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        if (mLocationTimer != null) {
            mLocationTimer.cancel();
        }
        // Stops location callbacks while paused, matching the request made in onResume.
        mLocationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Null when no provider is enabled, which leads to the dialog; otherwise updates are
        // delivered on the main looper, so onLocationChanged touches the adapter on the UI thread.
        mLocationProvider = getBestLocationProvider();
        if (mLocationProvider != null) {
            mLocationManager.requestLocationUpdates(mLocationProvider , MIN_LOCATION_TIME, MIN_LOCATION_DISTANCE, this, getMainLooper());
        } else {
            new AlertDialog.Builder(this)
                .setMessage("Please turn on GPS to view nearby events")
                .setTitle("Enable GPS")
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner has already loaded a page, so the list starts again.
                        resetListAdapter();
                        loadWebserviceContent();
                    }
                })
                .setPositiveButton("Turn it on", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                })
                .create()
                .show();
        }

        String name = "Events Listing";
        Log.i(TAG, "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();
    }

    /**
     * With enabledOnly true, getBestProvider returns only an enabled provider or null; neither
     * speed nor altitude is required of it.
     */
    private String getBestLocationProvider() {
        Criteria criteria = new Criteria();
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        return mLocationManager.getBestProvider(criteria, true);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The adapter receives each new fix; requests use the last known location read when they
        // are built.
        mEventsListAdapter.setLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void cancelClicked(View v) {
        // Clearing the text before searching means the next request carries no search parameter.
        mSearchTextEdit.setText("");
        searchClicked(v);
    }

    public void searchClicked(View v) {
        // Focus is cleared and the list reset before the keyboard is hidden and the fetch starts,
        // so the old rows disappear as loading begins.
        mSearchTextEdit.clearFocus();

        resetListAdapter();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchTextEdit.getWindowToken(), 0);

        loadWebserviceContent();
    }

    public void loadWebserviceContent() {
        // Stays null when there is no provider or no known fix, and then no latitude or longitude
        // is sent.
        Location location = null;
        if (mLocationProvider != null) {
            location = mLocationManager.getLastKnownLocation(mLocationProvider);
        }

        UrlBuilder urlBuilder = new UrlBuilder(Constants.WebsiteRestUrl());

        urlBuilder.addParam("method", "getEvents");
        urlBuilder.addParam("page", String.valueOf(mPage));

        if (mSearchTextEdit.getText().toString().length() > 0) {
            urlBuilder.addParam("search", mSearchTextEdit.getText().toString());
        }

        if (location != null) {
            urlBuilder.addParam("latitude", String.valueOf(location.getLatitude()));
            urlBuilder.addParam("longitude", String.valueOf(location.getLongitude()));
        }

        // Favorites sends every key stored in the "EventFavorites" preferences as a repeated
        // favorites[] parameter and no sortType; with none stored, one empty favorites[] value is
        // still sent.
        if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_FAVORITES)) {
            SharedPreferences prefs = getSharedPreferences("EventFavorites", Context.MODE_PRIVATE);
            Map<String, ?> prefsMap = prefs.getAll();
            if (prefsMap.entrySet().size() > 0) {
                for (Map.Entry<String, ?> p : prefsMap.entrySet()) {
                    urlBuilder.addParam("favorites[]", p.getKey());
                }
            } else {
                urlBuilder.addParam("favorites[]", "");
            }
        } else if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_DATE)) {
            urlBuilder.addParam("sortType", SPINNER_TITLE_DATE);
        } else if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_ONGOING)) {
            urlBuilder.addParam("sortType", SPINNER_TITLE_ONGOING);
        } else if (mFilterBy.equalsIgnoreCase(SPINNER_TITLE_DISTANCE)) {
            urlBuilder.addParam("sortType", SPINNER_TITLE_DISTANCE);
        }

        // The list object current at request time; onPostExecute compares it with the adapter's
        // list.
        final List<Event> events = mEventsListAdapter.getEvents();
        new AsyncTask<UrlBuilder, Long, WebserviceEventResponse>() {
            protected void onPostExecute(WebserviceEventResponse result) {
                // A search or filter change since the request replaced the list, and this answer
                // belongs to the old query.
                if (events != mEventsListAdapter.getEvents()) {
                    return;
                }
                // Keeping the response lets the scroll listener check its next page and also
                // allows load-more again.
                mWebserviceResponse = result;
                mProgressBarContainer.setVisibility(View.GONE);

                // A null result means the fetch, parse or status check failed, so the page
                // increment made before the request is undone and no rows are added.
                if (result != null) {
                    mEventsListAdapter.getEvents().addAll(result.getItems());
                } else {
                    mPage--;
                }
                mEventsListAdapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }

            protected void onPreExecute() {
                // Clearing the response here blocks the scroll listener from starting another load
                // until this one finishes.
                mWebserviceResponse = null;
                mProgressBarText.setText("Loading...");
                mProgressBarContainer.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            protected void onCancelled() {
                mProgressBarContainer.setVisibility(View.GONE);
                super.onCancelled();
            }

            @Override
            protected WebserviceEventResponse doInBackground(UrlBuilder... queries) {
                WebserviceEventResponse wsResponse = null;

                for (UrlBuilder query : queries) {
                    try {
                        Log.d(TAG, "GetQuery: " + query.toString());
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(query.toString()).get().build();
                        Response response = client.newCall(request).execute();
                        InputStream inputStream = response.body().byteStream();

                        try {
                            javax.xml.parsers.SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                            XMLReader xr = sp.getXMLReader();
                            try {
                                // Turns off resolving external entities while parsing the
                                // response; a parser that rejects these features parses with its
                                // own settings.
                                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (SAXException ignored) {
                                // parser does not support turning these features off
                            }
                            XMLHandler xh = new XMLHandler();
                            xr.setContentHandler(xh);

                            xr.parse(new InputSource(inputStream));

                            String status = xh.getData().get("status");
                            if (status != null && status.equalsIgnoreCase("success")) {
                                String data = xh.getData().get("response");

                                Gson gson = new Gson();
                                wsResponse = gson.fromJson(data, WebserviceEventResponse.class);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage(), e);
                        } finally {
                            // The body is closed whether or not parsing succeeded.
                            response.body().close();
                        }
                    } catch (IOException e) {
                        Log.d(TAG, e.getMessage(), e);
                    }
                }

                return wsResponse;
            }
        }.execute(urlBuilder);
    }
}
