/*
 * Lists the current customer's deal redemptions under a title that adds the rewards number from
 * MainActivity. onCreate attaches a DealRedemptionsListAdapter to the list view. Every onResume
 * sends a screen view and requests getDealRedemptions for the customer id through OkHttp's
 * enqueue. The callback runs off the main thread, parses the XML envelope and its JSON response,
 * then posts to the main looper to hand the items to the adapter.
 */
package com.tormeza.xtreme411.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.DealRedemptionsListAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.WebserviceDealRedemptionsResponse;

import java.io.IOException;
import java.io.InputStream;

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

public class MyDealsActivity extends Activity {

    private static final String TAG = "MyDealsActivity";
    private ListView listView;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_deals);

        listView = (ListView)findViewById(android.R.id.list);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setListAdapter(new DealRedemptionsListAdapter(this));

        setTitle(getTitle() + " " + MainActivity.GetRewardsNumber(this));

    }

    /**
     * As a plain Activity it has no ListActivity helpers, so these two give the same access to the
     * list view found in onCreate; the callback's cast of getListAdapter relies on the adapter set
     * here.
     */
    public void setListAdapter(DealRedemptionsListAdapter adapter) {
        this.listView.setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return this.listView.getAdapter();
    }

    @Override
    protected void onResume() {

        // The request is made on every resume, so the list is reloaded each time the screen
        // returns to the foreground.
        super.onResume();

        String screenName = "My Deals Listing";
        Log.i(TAG, "Setting screen name: " + screenName);
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        UrlBuilder params = new UrlBuilder(Constants.WebsiteRestUrl());
        params.addParam("method", "getDealRedemptions");
        params.addParam("customerId", MainActivity.GetCustomerId(this));

        final OkHttpClient httpClient = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(params.toString())
                .get()
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Handler mainHandler = new Handler(MyDealsActivity.this.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // load failed
                    }
                };
                mainHandler.post(myRunnable);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                InputStream is = response.body().byteStream();

                try {

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // don't resolve external entities from the downloaded XML
                    try {
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException ignored) {
                        // parser doesn't support these features
                    }
                    XMLHandler handler = new XMLHandler();
                    xr.setContentHandler(handler);
                    xr.parse(new InputSource(is));

                    // Only a success status updates the list; any other status, a parse error or a
                    // JSON mismatch leaves the adapter's deals as they were, with the exception
                    // just logged.
                    String status = handler.getData().get("status");
                    if (status != null && status.equalsIgnoreCase("success")) {

                        String response_json = handler.getData().get("response");
                        final WebserviceDealRedemptionsResponse dealRedemptionsResponse = new Gson().fromJson(response_json, WebserviceDealRedemptionsResponse.class);
                        // The adapter must be changed on the main thread, so the parsed items are
                        // handed over through a Handler on the main looper.
                        Handler mainHandler = new Handler(MyDealsActivity.this.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, response_json);
                                ((DealRedemptionsListAdapter)getListAdapter()).setDeals(dealRedemptionsResponse.getItems());
                                ((DealRedemptionsListAdapter)getListAdapter()).notifyDataSetChanged();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
                catch (Exception ex) {
                    Log.d(TAG, ex.getMessage(), ex);
                }

                // Reached after both success and a caught exception, so the body is closed either
                // way.
                response.body().close();
            }
        });
    }
}
