/*
 * Shows a paged, searchable list of deals from a REST endpoint, optionally limited to one
 * ClubAdultStore passed in the launching intent. Each request sends the page number, sort type,
 * search text and last known coordinates. The XML reply is parsed with SAX, and its "response"
 * JSON is mapped with Gson to a WebserviceDealResponse whose items are appended to the shared list
 * adapter. Reaching the bottom of the list loads the next page, while a search, cancel or sort
 * change first resets to page 1. On resume, once a rewards number exists, location updates start
 * and the server is asked which listed deals can no longer be redeemed, so they can be removed.
 */
package com.tormeza.xtreme411.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import com.tormeza.xtreme411.DealsListAdapter;
import com.tormeza.xtreme411.DealsSpinnerAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Deal;
import com.tormeza.xtreme411.models.WebserviceDealResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.eledge.urlbuilder.UrlBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Implements LocationListener so that location updates requested in onResume arrive here and are
 * handed to the list adapter.
 */
public class DealsActivity extends AppCompatActivity implements LocationListener {

    private final static String TAG = "DealsActivity";

    /**
     * Intent key for the ClubAdultStore read in onCreate. When it is present, the spinner is
     * hidden, the store's deals are shown, and its id is added to every getDeals request.
     */
    public final static String EXTRA_CLUB_ADULT_STORE = "EXTRA_CLUB_ADULT_STORE";

    /**
     * Answer for the last loaded page. It is set to null when a request starts and stays null
     * after a failed one, and the scroll listener only loads more while it is non-null.
     */
    protected WebserviceDealResponse mWebserviceResponse;
    /**
     * One-based page number sent as "page". It rises before a next-page load, drops back if that
     * load fails, and resetListAdapter sets it to 1.
     */
    private int mPage;

    /**
     * Passed to requestLocationUpdates as the minimum movement between updates. The next constant
     * is the minimum time between them.
     */
    private final static float MIN_LOCATION_DISTANCE = 1600;// 1 mile (m)
    private final static long MIN_LOCATION_TIME = 20000; // milliseconds

    /**
     * Sort label sent as "sortType". It holds the spinner's selected text ("Distance" or "Date")
     * and is restored from saved state.
     */
    protected String mFilterBy;

    private ClubAdultStore mClubAdultStore;
    private EditText mSearchTextEdit;
    private Button mSearchButton;
    private Spinner mSpinner;
    private ListView mListView;
    private DealsListAdapter mDealsListAdapter;
    private LinearLayout mProgressBarContainer;
    private TextView mProgressBarText;

    private LocationManager mLocationManager;
    private String mLocationProvider;
    private Timer mLocationTimer;

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals);
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // getParcelableExtra gives null when the extra is absent. In that case the spinner stays
        // visible and requests carry no store id.
        mClubAdultStore = getIntent().getParcelableExtra(EXTRA_CLUB_ADULT_STORE);
        mPage = 1;
        mSearchTextEdit = (EditText) findViewById(R.id.searchEditText);
        mSearchButton = (Button) findViewById(R.id.searchButton);
        mSpinner = (Spinner) findViewById(R.id.spinner);
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);

        // Trigger search if the search action is triggered
        mSearchTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchClicked(mSearchTextEdit);
                    return true;
                }
                return false;
            }
        });


        // Trigger search if enter is pressed
        mSearchTextEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The key's down and up both arrive here, and only the down searches.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        searchClicked(mSearchTextEdit);
                    }
                    // Enter events are consumed here, both down and up, so the field does not
                    // handle the key itself.
                    return true;
                }
                return false;
            }
        });

        // Acquire a reference to the system Location Manager
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mProgressBarText = (TextView) findViewById(R.id.progressBarText);

        mDealsListAdapter = new DealsListAdapter(this);

        // Populate list with stored deals
        if (mClubAdultStore != null) {
            Log.d(TAG, "Club/Store num deals: " + mClubAdultStore.getDeals().size());
            mSpinner.setVisibility(View.GONE);
            // Shows the store's bundled deals at once, before any request is made.
            mDealsListAdapter.setDeals(mClubAdultStore.getDeals());
        }

        mListView.setAdapter(mDealsListAdapter);

        // Handles infinite scroll of results items
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True only when the final row is fully on screen. It needs children, the last
                // visible position at the last adapter index, and that row's bottom within the
                // list height. For example, with 20 rows, position 19 visible and a bottom of 800
                // in an 800-pixel list, the next page loads.
                if (mListView.getChildCount() > 0 &&
                        (mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1) &&
                        (mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight())) {

                    // onScroll fires repeatedly. Because onPreExecute sets the response to null,
                    // this check lets only one page request run at a time. getNextPage() > 0 means
                    // the server reported another page.
                    if (mWebserviceResponse != null && mWebserviceResponse.getNextPage() > 0) {
                        Log.d(TAG, "OnScroll Next Page: " + mPage);
                        mPage++;
                        loadWebserviceContent();
                    }
                }
            }
        });

        // These labels double as the sortType values, because the selected text is copied into
        // mFilterBy.
        String[] sortMenu = new String[]{"Distance", "Date"};
        mSpinner.setAdapter(new DealsSpinnerAdapter(this, sortMenu));

        // The restore happens before the selection listener is attached. The loop selects the
        // spinner entry whose label matches the saved sort, ignoring case.
        if (savedInstanceState != null) {
            mPage = savedInstanceState.getInt("mPage", 1);
            mFilterBy = savedInstanceState.getString("mFilterBy");
            mSearchTextEdit.setText(savedInstanceState.getString("mSearch"));
            for (int i = 0; i < sortMenu.length; i++) {
                String menu = sortMenu[i];
                if (mFilterBy.equalsIgnoreCase(menu)) {
                    mSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Every selection records the new sort, empties the list back to page 1 and requests it
        // again. Any store deals shown from onCreate are discarded too.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
                mFilterBy = (String) mSpinner.getAdapter().getItem(position);
                // Setting the adapter again moves the list back to its top for the new sort.
                mListView.setAdapter(mDealsListAdapter);
                resetListAdapter();
                loadWebserviceContent();
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped deal and the whole current list go to the detail screen. The
                // ArrayList cast relies on the adapter holding an ArrayList, as resetListAdapter
                // supplies.
                Deal deal = (Deal) mDealsListAdapter.getItem(position);

                startActivity(new Intent(DealsActivity.this, DealActivity.class)
                        .putExtra("EXTRA_DEAL", deal)
                        .putParcelableArrayListExtra("EXTRA_DEALS", (ArrayList<? extends Parcelable>) mDealsListAdapter.getDeals())
                );
            }
        });

        // A stored value of "NOT FOUND" means no account yet, so registration opens.
        // onActivityResult closes this screen if registration is cancelled, and onResume does
        // nothing until a real number exists.
        String rewardsNumber = MainActivity.GetRewardsNumber(this);
        if (rewardsNumber.equalsIgnoreCase("NOT FOUND")) {
            startActivityForResult(new Intent(this, RegisterCustomerActivity.class), REGISTER_ACCT_LOGIN_REQUEST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST opens My Deals, and Menu.FIRST + 1 logs out. onOptionsItemSelected switches
        // on these same ids.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "My Deals");
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "Logout");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                startActivity(new Intent(this, MyDealsActivity.class));
                break;
            case Menu.FIRST + 1:
                // Logout clears the stored customer id and rewards number, then closes this
                // screen. The next onCreate here then sends the user to registration.
                MainActivity.PutCustomerId(this, null);
                MainActivity.PutRewardsNumber(this, null);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back.
        outState.putInt("mPage", mPage);
        outState.putString("mSearch", mSearchTextEdit.getText().toString());
        outState.putString("mFilterBy", mFilterBy);
        super.onSaveInstanceState(outState);
    }

    /**
     * A new list object is installed rather than the old one being cleared. onPostExecute compares
     * its captured list with the current one, so the fresh object makes answers to earlier queries
     * be ignored.
     */
    private void resetListAdapter() {
        mPage = 1;
        mDealsListAdapter.setDeals(new ArrayList<Deal>(0));
        mDealsListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Location updates are removed on every pause and requested again in onResume, so they run
        // only while this screen is in front.
        if (mLocationTimer != null) {
            mLocationTimer.cancel();
        }
        mLocationManager.removeUpdates(this);
        super.onPause();
    }

    /**
     * Request code for the registration screen, matched in onActivityResult.
     */
    private static final int REGISTER_ACCT_LOGIN_REQUEST = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled registration closes this screen. After success, the following onResume
        // sees the new rewards number and carries on.
        if (requestCode == REGISTER_ACCT_LOGIN_REQUEST && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        String rewardsNumber = MainActivity.GetRewardsNumber(this);
        if (!rewardsNumber.equalsIgnoreCase("NOT FOUND")) {
            // Pick the best enabled location provider
            mLocationProvider = getBestLocationProvider();
            if (mLocationProvider != null) {
                // Updates are delivered on the main looper, so onLocationChanged can touch the
                // adapter directly.
                mLocationManager.requestLocationUpdates(mLocationProvider, MIN_LOCATION_TIME, MIN_LOCATION_DISTANCE, this, Looper.getMainLooper());
                // The last fix is given to the adapter right away, so distances are available
                // before the first update. It may be null if the provider has none.
                Location lastLocation = mLocationManager.getLastKnownLocation(mLocationProvider);
                if (lastLocation != null) {
                    mDealsListAdapter.setLocation(lastLocation);
                }
            } else {
                // No enabled provider. "Not now" loads deals again from page 1 without coordinates.
                // "Turn it on" opens settings, and onResume runs again on return.
                new AlertDialog.Builder(this)
                        .setMessage("Please turn on GPS to view nearby deals")
                        .setTitle("Enable GPS")
                        .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                resetListAdapter();
                                loadWebserviceContent();
                            }
                        })
                        .setPositiveButton("Turn it on", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).create().show();
            }

            String screenName = "Deals Listing";
            Log.i(TAG, "Setting screen name: " + screenName);
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Runs only when the list already holds deals, such as on returning from a detail
            // screen. Each deal adds one repeated dealIds[] parameter, so three listed deals give
            // three such parameters.
            if (mDealsListAdapter.getDeals().size() > 0) {
                mProgressBarText.setText("Loading...");
                mProgressBarContainer.setVisibility(View.VISIBLE);

                UrlBuilder dealBuilder = new UrlBuilder(Constants.WebsiteRestUrl());
                dealBuilder.addParam("method", new String[]{"getUnredeemableDealIds"});
                dealBuilder.addParam("customerId", new String[]{MainActivity.GetCustomerId(this)});

                for (Deal deal : mDealsListAdapter.getDeals()) {
                    dealBuilder.addParam("dealIds[]", new String[]{deal.getId()});
                }

                OkHttpClient client = new OkHttpClient();


                Request request = new Request.Builder()
                        .url(dealBuilder.toString())
                        .get()
                        .build();

                // enqueue runs the call on OkHttp's own thread, and both callbacks run there. That
                // is why every view change below is posted to the main looper.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Hides the overlay. onResponse also calls this with a null exception once
                        // it has finished.
                        Handler handler = new Handler(getMainLooper());
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                mProgressBarText.setVisibility(View.GONE);
                                mProgressBarContainer.setVisibility(View.GONE);
                            }
                        };
                        handler.post(r);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream inputStream = response.body().byteStream();

                        try {
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();

                            XMLReader xr = sp.getXMLReader();
                            // External general and parameter entities are switched off, so the
                            // parser does not load resources the XML refers to.
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                            /* Create a new ContentHandler and apply it to the XML-Reader*/
                            XMLHandler xmlHandler = new XMLHandler();
                            xr.setContentHandler(xmlHandler);

                            xr.parse(new InputSource(inputStream));

                            // Only a "status" of success, in any case, is processed. Any other
                            // reply falls through to hiding the overlay with nothing removed.
                            String status = xmlHandler.getData().get("status");

                            if (status != null && status.equalsIgnoreCase("success")) {
                                String responseBody = xmlHandler.getData().get("response");
                                Log.d(TAG, responseBody);

                                JSONObject jsonObject = new JSONObject(responseBody);
                                // optJSONArray gives null when the key is missing or is not an
                                // array, and then no deal is removed.
                                JSONArray unredeemableDealIds = jsonObject.optJSONArray("unredeemable_deal_ids");
                                if (unredeemableDealIds != null) {
                                    // The list is read and changed on the main thread, where the
                                    // list view reads it, and the adapter is refreshed after all
                                    // removals are done.
                                    Handler handler = new Handler(getMainLooper());
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            // For each returned id, every list index whose deal id
                                            // matches it, ignoring case, is collected.
                                            List<Integer> customerDealIdxToRemove = new ArrayList<>(unredeemableDealIds.length());
                                            for (int i = 0; i < unredeemableDealIds.length(); i++) {
                                                String customerDealId = unredeemableDealIds.optString(i);
                                                for (int dealIdx = 0; dealIdx < mDealsListAdapter.getDeals().size(); dealIdx++) {
                                                    if (mDealsListAdapter.getDeals().get(dealIdx).getId().equalsIgnoreCase(customerDealId)) {
                                                        customerDealIdxToRemove.add(dealIdx);
                                                    }
                                                }
                                            }

                                            // Remove from the highest index down so earlier removals don't shift later ones
                                            Collections.sort(customerDealIdxToRemove, Collections.reverseOrder());
                                            // For example, with list A,B,C,D and indexes 1 and 3,
                                            // the sorted order 3,1 removes D then B, leaving A,C.
                                            for (Integer dealIdx : customerDealIdxToRemove)
                                                mDealsListAdapter.getDeals().remove((int) dealIdx);

                                            mDealsListAdapter.notifyDataSetChanged();
                                            mProgressBarText.setVisibility(View.GONE);
                                            mProgressBarContainer.setVisibility(View.GONE);
                                        }
                                    };
                                    handler.post(r);
                                }
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage(), e);
                        }
                        // Reached whether or not parsing succeeded, since parse errors are caught
                        // above. The overlay is then hidden as for a failed call, so an answer that
                        // removes nothing does not leave it on screen.
                        response.body().close();
                        onFailure(call, null);
                    }
                });
            }
        }

        // super.onResume runs after the rewards check, provider setup and redeemability request
        // have been started.
        super.onResume();

    }

    /**
     * Asks for a fine-accuracy, low-power provider that needs no speed or altitude. Passing true
     * limits the choice to enabled providers, so the result is null when none is enabled.
     */
    private String getBestLocationProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        return mLocationManager.getBestProvider(criteria, true);
    }

    /**
     * Clears the text before searching. An empty field sends no "search" parameter, so this
     * reloads the unfiltered list from page 1.
     */
    public void cancelClicked(View v) {
        mSearchTextEdit.setText("");
        searchClicked(v);
    }

    /**
     * Resetting before loading makes the request ask for page 1 into an empty list. The keyboard
     * is hidden from the field's window.
     */
    public void searchClicked(View v) {
        mSearchTextEdit.clearFocus();
        resetListAdapter();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchTextEdit.getWindowToken(), 0);
        loadWebserviceContent();
    }

    /**
     * Builds a getDeals query from the current page, sort, store, search text and location, then
     * fetches it in an AsyncTask. The results are appended to the adapter's list.
     */
    public void loadWebserviceContent() {
        Location lastLocation = null;
        // Coordinates are sent only when a provider was chosen in onResume and it has a last known
        // fix.
        if (mLocationProvider != null) {
            lastLocation = mLocationManager.getLastKnownLocation(mLocationProvider);
        }

        UrlBuilder dealBuilder = new UrlBuilder(Constants.WebsiteRestUrl());
        dealBuilder.addParam("method", new String[]{"getDeals"});
        dealBuilder.addParam("customerId", new String[]{MainActivity.GetCustomerId(this)});
        dealBuilder.addParam("page", new String[]{String.valueOf(mPage)});
        dealBuilder.addParam("sortType", new String[]{mFilterBy});
        if (mClubAdultStore != null) {
            dealBuilder.addParam("clubAdultStoreId", new String[]{mClubAdultStore.getId()});
        }

        // The search text is added only when it is not empty.
        if (mSearchTextEdit.getText().toString().length() > 0) {
            dealBuilder.addParam("search", new String[]{mSearchTextEdit.getText().toString()});
        }

        if (lastLocation != null) {
            dealBuilder.addParam("latitude", new String[]{String.valueOf(lastLocation.getLatitude())});
            dealBuilder.addParam("longitude", new String[]{String.valueOf(lastLocation.getLongitude())});
        }

        // Captures the list in use at request time, so that onPostExecute can tell whether a reset
        // happened in the meantime.
        final List<Deal> deals = mDealsListAdapter.getDeals();
        AsyncTask<UrlBuilder, Long, WebserviceDealResponse> processWebservice = new AsyncTask<UrlBuilder, Long, WebserviceDealResponse>() {
            @Override
            protected void onPostExecute(WebserviceDealResponse result) {
                // A search or sort change since the request replaced the list, and this answer
                // belongs to the old query.
                if (deals != mDealsListAdapter.getDeals()) {
                    return;
                }
                mWebserviceResponse = result;
                mProgressBarContainer.setVisibility(View.GONE);

                // A null result stands for any failure: network, parsing or a non-success status.
                // The page counter then returns to the last page loaded, for example from 3 back
                // to 2.
                if (result != null) {
                    mDealsListAdapter.getDeals().addAll(result.getItems());
                } else {
                    mPage--;
                }
                mDealsListAdapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work starts. Setting the response
                // to null here is what stops the scroll listener from firing another load.
                mWebserviceResponse = null;
                mProgressBarText.setText("Loading...");
                mProgressBarContainer.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected void onCancelled() {
                // Hides the overlay if the task is cancelled instead of finishing.
                mProgressBarContainer.setVisibility(View.GONE);
                super.onCancelled();
            }

            @Override
            protected WebserviceDealResponse doInBackground(UrlBuilder... uri) {
                // execute passes a single builder, so the loop either returns the first successful
                // answer or ends with null.
                for (UrlBuilder dealBuilder : uri) {
                    try {
                        Log.d(TAG, "GetQuery: " + dealBuilder.toString());

                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder()
                                .url(dealBuilder.toString())
                                .get()
                                .build();

                        // A blocking call, which is acceptable because doInBackground runs off the
                        // main thread.
                        Response response =  client.newCall(request).execute();

                        InputStream inputStream = response.body().byteStream();

                        try {
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();

                            XMLReader xr = sp.getXMLReader();
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                            /* Create a new ContentHandler and apply it to the XML-Reader*/
                            XMLHandler xmlHandler = new XMLHandler();
                            xr.setContentHandler(xmlHandler);

                            xr.parse(new InputSource(inputStream));

                            String status = xmlHandler.getData().get("status");

                            if (status != null && status.equalsIgnoreCase("success")) {
                                String responseBody = xmlHandler.getData().get("response");
                                // Gson maps the "response" JSON onto WebserviceDealResponse.
                                // Malformed JSON throws, is caught below, and produces a null
                                // result.
                                WebserviceDealResponse webserviceDealResponse = new Gson().fromJson(responseBody, WebserviceDealResponse.class);
                                return webserviceDealResponse;
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage(), e);
                        } finally {
                            // Closes the body on every path through the try, including the return
                            // above.
                            response.body().close();
                        }

                    } catch (IOException e) {
                        Log.d(TAG, e.getMessage(), e);
                    }
                }
                // Null tells onPostExecute the load failed, so it rolls back the page.
                return null;
            }
        };

        processWebservice.execute(dealBuilder);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only hands the new fix to the adapter. No request is sent, so the server sees the new
        // coordinates on the next load.
        mDealsListAdapter.setLocation(location);
    }

    /**
     * The remaining LocationListener callbacks do nothing, and provider changes are picked up in
     * onResume instead.
     */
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
