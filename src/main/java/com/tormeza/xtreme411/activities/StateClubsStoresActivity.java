/*
 * Lists the clubs, adult stores or preferred places of one state, which comes from the starting
 * intent, by fetching pages of results from a web service and appending them to a list adapter. On
 * creation it uses the last known location at once if there is one. Otherwise a one-second timer
 * polls for a location and gives up after a few ticks, and either path then calls
 * loadWebserviceContent. That method builds a query from the page number, search text, state,
 * location and type, downloads and parses XML off the main thread, and appends the decoded items.
 * Scrolling to the end asks for the next page, while a search or a declined location prompt
 * restarts at page one.
 */
package com.tormeza.xtreme411.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.ClubsStoresListAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.ClubsStoresState;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.WebserviceClubAdultStoreResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.eledge.urlbuilder.UrlBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class StateClubsStoresActivity extends ListActivity implements LocationListener {
	private static final String TAG = "StateClubsStoresActivit";
	
	/**
	 * Intent keys: EXTRA_CLUB_STORE_STATE holds a parcelable ClubsStoresState, and EXTRA_TYPE
	 * holds one of the three TYPE_ values, which chooses both the query filter and the analytics
	 * screen name.
	 */
	public static final String EXTRA_CLUB_STORE_STATE = "EXTRA_CLUB_STORE_STATE";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String TYPE_CLUBS = "TYPE_CLUBS";
	public static final String TYPE_ADULT_STORES = "TYPE_ADULT_STORES";
	public static final String TYPE_PREFERRED = "TYPE_PREFERRED";
	
	private LocationManager mLocationManager;
	private String mLocationProvider;
	/**
	 * Stays null until a fix arrives, and onLocationChanged only fills it while null, so once set
	 * every later page uses the same coordinates.
	 */
	private Location mLocation = null;

	/**
	 * Updates are requested no more often than every 20 seconds (20000 ms), and only after the
	 * device has moved 1600 metres.
	 */
	private static final long MIN_LOCATION_TIME = 20000L;
	private static final float MIN_LOCATION_DISTANCE = 1600F;
	
	private ClubsStoresState mState;
	private String mType;
	private Timer mLocationTimer;
	private Handler mMainHandler;
	/**
	 * Counts timer ticks: ticks one to four poll for a fix, and the fifth stops the timer and
	 * loads without one.
	 */
	private int mLocationTimerTicks;

	private TextView mProgressBarText;
	private LinearLayout mProgressBarContainer;
	private EditText mSearchTextEdit;
	private Button mSearchButton;

	/**
	 * Response for the last page, set to null when a request starts, so the scroll listener cannot
	 * ask for another page until the current one has arrived.
	 */
	protected WebserviceClubAdultStoreResponse mWebserviceResponse;

	private ClubsStoresListAdapter mClubsStoresListAdapter;

	/**
	 * One-based page number sent to the service; the scroll listener raises it and
	 * resetListAdapter puts it back to 1.
	 */
	private int mPage;

	private ListView mListView;

	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_state_clubs_stores);

		// Obtain the analytics tracker used to report analytics data
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		mSearchTextEdit = (EditText) findViewById(R.id.searchEditText);
		mSearchButton = (Button) findViewById(R.id.searchButton);
		mListView = (ListView) findViewById(android.R.id.list);
		mProgressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);

		// The keyboard's search action runs the same search as the button.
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

		mType = getIntent().getStringExtra(EXTRA_TYPE);
		mState = getIntent().getParcelableExtra(EXTRA_CLUB_STORE_STATE);
		setTitle("Clubs & stores - " + mState.getName());

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mPage = 1;
		mLocationTimerTicks = 0;
		mProgressBarText = (TextView) findViewById(R.id.progressBarText);
		mClubsStoresListAdapter = new ClubsStoresListAdapter(this);
		mListView.setAdapter(mClubsStoresListAdapter);
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Needs at least one child view, because the check reads the last child's bottom
				// edge.
				if (mListView.getChildCount() > 0) {
					int lastVisiblePosition = mListView.getLastVisiblePosition();
					boolean lastItemVisible = (lastVisiblePosition == mListView.getAdapter().getCount() - 1);
					int visibleChildCount = (mListView.getChildCount() - 1);
					int lastChildHeight = mListView.getChildAt(visibleChildCount).getBottom(); 
					int listHeight = mListView.getHeight();
					// Loads more only when the adapter's final row is on screen and its bottom
					// edge lies within the list, so the row is fully shown. For example, with 20
					// items, position 19 visible and a bottom edge of 980 in a list 1000 pixels
					// tall, page 2 is requested if the previous response reports a next page above
					// 0.
					if (lastItemVisible && (lastChildHeight <= listHeight)) {
						if (mWebserviceResponse != null) {
							// A null response means a load is running or the last one failed, so
							// no page is requested.
							if (mWebserviceResponse.getNextPage() > 0) {
								mPage++;
								loadWebserviceContent();
							}
						}
					}
				}
			}
		});
		
		mLocationProvider = getBestLocationProvider();
		// With every provider off there is none to ask, and the timer below loads without a fix.
		if (mLocationProvider != null && mLocationManager.getLastKnownLocation(mLocationProvider) != null) {
			mLocation = mLocationManager.getLastKnownLocation(mLocationProvider);
			mClubsStoresListAdapter.setLocation(mLocation);
			loadWebserviceContent();
		} else {
			// The timer runs on its own thread, so each tick is posted to the main looper, where
			// the views and the adapter are touched.
			mMainHandler = new Handler(getMainLooper());
			mLocationTimer = new Timer();
			// The first tick runs at once and later ones every 1000 ms. Ticks 1 to 4 (0 to 3
			// seconds) show the waiting text and load as soon as a last known location appears;
			// tick 5, about 4 seconds in, gives up and loads with no coordinates.
			mLocationTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							mLocationTimerTicks++;
							if (mLocationTimerTicks < 5) {
								mProgressBarContainer.setVisibility(View.VISIBLE);
								mProgressBarText.setText("Waiting for GPS...");
								if (mLocationProvider != null && mLocationManager.getLastKnownLocation(mLocationProvider) != null) {
									mLocation = mLocationManager.getLastKnownLocation(mLocationProvider);
									mLocationTimer.cancel();
									mClubsStoresListAdapter.setLocation(mLocation);
									loadWebserviceContent();
								}
							} else {
								mLocationTimer.cancel();
								loadWebserviceContent();
							}
						}
					});
				}
			}, 0, 1000);
		}
	}

	private void openPhoneDialog(final ClubAdultStore clubStore) {
		// Shows the entry's name with Call and Close buttons, and Call dials through a tel: URI.
		new AlertDialog.Builder(StateClubsStoresActivity.this).setTitle(clubStore.getName()).setPositiveButton(
        		"Call",
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				try {
    						// Spaces, parentheses, dashes and dots are removed first, so "(212)
    						// 555-0100" becomes "tel:2125550100".
    						startActivity(new Intent(Intent.ACTION_VIEW, 
    								Uri.parse("tel:" + clubStore.getPhone()
    										.replace(" ", "")
    										.replace("(", "")
    										.replace(")", "")
    										.replace("-", "")
    										.replace(".",""))));
    					} catch (Exception ex) {
    						// Reached when the phone is null, which makes replace throw, or when
    						// starting the dial activity throws.
    						Toast.makeText(StateClubsStoresActivity.this, "This Club/Store has no valid Phone Number", Toast.LENGTH_LONG).show();
    					}
    				}
    			}
        ).setNegativeButton(
        		"Close",
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {}
        		}
        ).create().show();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ClubAdultStore clubAdultStore = (ClubAdultStore) mClubsStoresListAdapter.getItem(position);
		// Premium entries, flagged by the string "1", open the detail screen with the entry as an
		// extra; all others only offer the call dialog.
		if (clubAdultStore.getIsPremium().equalsIgnoreCase("1")) {
			startActivity(new Intent(this, ClubStoreActivity.class).putExtra("EXTRA_CLUB_STORE", clubAdultStore));
		} else {
			openPhoneDialog(clubAdultStore);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Starts again at page 1 with a new empty list. The new list object is what lets a request
	 * already in flight see in onPostExecute that it is stale.
	 */
	private void resetListAdapter() {
		mPage = 1;
		mClubsStoresListAdapter.setClubsAdultStores(new ArrayList<ClubAdultStore>(0));
		mClubsStoresListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// The location timer keeps running while paused, so the list still loads on return
		mLocationManager.removeUpdates(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Null when a location was known in onCreate, because the timer is only created otherwise.
		// Cancelling it stops ticks from being posted after the activity is gone.
		if (mLocationTimer != null) {
			mLocationTimer.cancel(); 
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The provider is chosen again on every resume, so turning location on in settings and
		// coming back registers for updates. Updates arrive on the main looper.
		mLocationProvider = getBestLocationProvider();
		if (mLocationProvider != null) {
			mLocationManager.requestLocationUpdates(mLocationProvider, 
				MIN_LOCATION_TIME, MIN_LOCATION_DISTANCE, this, Looper.getMainLooper());
		} else {
			// With no enabled provider, asks the user to turn location on.
			new AlertDialog.Builder(this)
			.setMessage("Please turn on GPS to view nearby clubs and stores")
			.setTitle("Enable GPS")
			.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stop waiting for a fix and load page 1 afresh
					if (mLocationTimer != null) {
						mLocationTimer.cancel();
					}
					resetListAdapter();
					loadWebserviceContent();
				}
			})
			.setPositiveButton("Turn it on", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			})
			.create()
			.show();
		}
		// Reports a screen view named after the type and the state abbreviation; an unrecognised
		// type sends nothing.
		String screenName = null;
		if (mType.equalsIgnoreCase(TYPE_ADULT_STORES)) {
			screenName = "Adult Store State - " + mState.getAbbreviation();
		} else if (mType.equalsIgnoreCase(TYPE_CLUBS)) {
			screenName = "Club State - " + mState.getAbbreviation();
		} else if (mType.equalsIgnoreCase(TYPE_PREFERRED)) {
			screenName = "Preferred State - " + mState.getAbbreviation();
		}
		if (screenName != null) {
			Log.i(TAG, "Setting screen name: " + screenName);
			mTracker.setScreenName(screenName);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		super.onResume();
	}

	private String getBestLocationProvider() {
		// With enabledOnly set to true, getBestProvider returns null when no matching provider is
		// enabled, and the callers check for that.
		Criteria criteria = new Criteria();
		criteria.setSpeedRequired(false);
		criteria.setAltitudeRequired(false);
		return mLocationManager.getBestProvider(criteria, true);
	}

	/**
	 * Clearing the text before searching reloads page 1 with no search parameter.
	 */
	public void cancelClicked(View v) {
		mSearchTextEdit.setText("");
		searchClicked(v);
	}

	/**
	 * Resets to page 1 with an empty list before loading, so the new results replace the old ones
	 * instead of being appended.
	 */
	public void searchClicked(View v) {
		mSearchTextEdit.clearFocus();
		resetListAdapter();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchTextEdit.getWindowToken(), 0);
		loadWebserviceContent();
	}

	public void loadWebserviceContent() {
		// For example, page 2 of clubs with no search text and no location sends
		// method=getClubsAdultStores, page=2, stateAbbreviation and isClub=1.
		UrlBuilder params = new UrlBuilder(Constants.WebsiteRestUrl());
		params.addParam("method", "getClubsAdultStores");
		params.addParam("page", String.valueOf(mPage));

		if (mSearchTextEdit.getText().toString().length() > 0) {
			params.addParam("search", mSearchTextEdit.getText().toString());
		}
		
		params.addParam("stateAbbreviation", mState.getAbbreviation());
		
		if (mLocation != null) {
			params.addParam("latitude", String.valueOf(mLocation.getLatitude()));
			params.addParam("longitude", String.valueOf(mLocation.getLongitude()));
		}
		// The preferred type sends isPreferred instead of isClub, and an unrecognised type sends
		// neither.
		if (mType.equalsIgnoreCase(TYPE_ADULT_STORES)) {
			params.addParam("isClub", String.valueOf(0));
		} else if (mType.equalsIgnoreCase(TYPE_CLUBS)) {
			params.addParam("isClub", String.valueOf(1));
		} else if (mType.equalsIgnoreCase(TYPE_PREFERRED)) {
			params.addParam("isPreferred", String.valueOf(1));
		}

		// The list object in use when the request starts, kept so the reply can tell whether a
		// reset replaced it meanwhile.
		final List<ClubAdultStore> clubsAdultStores = mClubsStoresListAdapter.getClubsAdultStores();
		new AsyncTask<UrlBuilder, Long, WebserviceClubAdultStoreResponse>() {
			protected void onPostExecute(WebserviceClubAdultStoreResponse result) {
				// A search since the request replaced the list, and this answer belongs to the old
				// query.
				if (clubsAdultStores != mClubsStoresListAdapter.getClubsAdultStores()) {
					return;
				}
				mWebserviceResponse = result;
				mProgressBarContainer.setVisibility(View.GONE);
				// The request may have failed, leaving no response to show
				if (result != null) {
					// Appends rather than replaces, so each page extends the rows already shown.
					mClubsStoresListAdapter.getClubsAdultStores().addAll(result.getItems());
				}
				mClubsStoresListAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			};

			@Override
			protected void onPreExecute() {
				mWebserviceResponse = null;
				mProgressBarText.setText("Loading...");
				mProgressBarContainer.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

			@Override
			protected WebserviceClubAdultStoreResponse doInBackground(UrlBuilder ... params) {
				WebserviceClubAdultStoreResponse result = null;
				// Only one builder is passed in, so the loop runs once; result is only overwritten
				// on success.
				for (UrlBuilder server : params) {
					Response response = null;
					try {
						OkHttpClient httpClient = new OkHttpClient();
						Request request = new Request.Builder().url(server.toString()).get().build();
						response = httpClient.newCall(request).execute();
						InputStream in = response.body().byteStream();
						SAXParserFactory spf = SAXParserFactory.newInstance();
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// Do not resolve external entities from the downloaded document
						try {
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (SAXException ignored) {
							// The parser does not support these features
						}
						XMLHandler myXMLHandler = new XMLHandler();
						xr.setContentHandler(myXMLHandler);
						xr.parse(new InputSource(in));
						// The XML holds a status field and a JSON response field, and the JSON is
						// decoded with Gson only when the status is success; otherwise result
						// stays null.
						String status = myXMLHandler.getData().get("status");
						if (status != null && status.equalsIgnoreCase("success")) {
							String responseJson = myXMLHandler.getData().get("response");
							result = new Gson().fromJson(responseJson, WebserviceClubAdultStoreResponse.class);
						}
					} catch (Exception ex) {
						// Network, parse and JSON errors are logged and leave result null, which
						// onPostExecute treats as no new items.
						Log.d(TAG, ex.getMessage(), ex);
					} finally {
						if (response != null) {
							// Closing the body releases the connection whether or not parsing
							// succeeded.
							response.body().close();
						}
					}
				}
				return result;     
			}
		}.execute(params);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix is kept and handed to the adapter. It does not reload the list, so it
		// takes effect from the next request.
		if (mLocation == null) {
			mLocation = location;
			mClubsStoresListAdapter.setLocation(mLocation);
		}
	}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
