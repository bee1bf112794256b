/*
 * Lists careers from a paged web service, with search and optional device location, and opens
 * CareerActivity for the tapped career. Every load goes through loadWebserviceContent, which
 * builds a query from mPage, the search text and the last known location, fetches XML on a
 * background thread, unwraps a JSON payload and appends its items to the adapter's list. Search,
 * the spinner and the no-location dialog reset the list to page 1 before loading, while scrolling
 * to the bottom loads the next page. onResume picks a location provider, starts location updates
 * and sends a screen view to analytics, and onPause stops the updates.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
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
import com.tormeza.xtreme411.CareersListAdapter;
import com.tormeza.xtreme411.EventsSpinnerAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.Career;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.WebserviceCareerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.eledge.urlbuilder.UrlBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Registers itself as the LocationListener, so location updates go straight to the list adapter
 * through onLocationChanged.
 */
public class CareersActivity extends ListActivity implements LocationListener {

	private static final String TAG = "CareersActivity";

	private EditText mSearchTextEdit;
	private Button mSearchButton;
	private Spinner mSpinner;
	private ListView mListView;

	private TextView mProgressBarText;
	private LinearLayout mProgressBarContainer;

	private CareersListAdapter mCareersListAdapter;
	/**
	 * Holds the last parsed response, or null while a request runs or after a failed one; only a
	 * non-null response with getNextPage above zero lets scrolling fetch another page.
	 */
	protected WebserviceCareerResponse mWebserviceResponse;

	private Tracker mTracker;

	private static final long MIN_LOCATION_TIME = 1000 * 20; // 20 seconds
	private static final float MIN_LOCATION_DISTANCE = 1600; // 1600 meters
	private Timer mLocationTimer;
	private LocationManager mLocationManager;

	private String mLocationProvider;

	/**
	 * The page number sent as the "page" parameter, starting at 1. It is raised by scrolling,
	 * lowered after a failed later page and set back to 1 by resetListAdapter.
	 */
	private int mPage;

	protected String mFilterBy;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events);

		// Get the tracker for Google Analytics
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// Initialize the members
		mPage = 1;
		mSearchTextEdit = (EditText) findViewById(R.id.searchEditText);
		mSearchButton = (Button) findViewById(R.id.searchButton);
		mSpinner = (Spinner) findViewById(R.id.spinner);
		mListView = (ListView) findViewById(android.R.id.list);
		mProgressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);

		// Make the search key on the keyboard also act as the search
		// button
		mSearchTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the keyboard's search action runs a search; any other action returns false
				// so the editor handles it as usual.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					searchClicked(mSearchTextEdit);
					return true;
				}

				return false;
			}
		});

		// Make the enter key on the keyboard also act as the search
		// button
		mSearchTextEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					// The key's down and up both arrive here, and only the down searches.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						searchClicked(mSearchTextEdit);
					}
					// Returning true for both the down and the up event keeps the enter key from
					// reaching the text field, which would otherwise insert a line or move focus.
					return true;
				}

				return false;
			}
		});

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mProgressBarText = (TextView) findViewById(R.id.progressBarText);

		mCareersListAdapter = new CareersListAdapter(this);
		mListView.setAdapter(mCareersListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Loads the next page once the last row is fully visible and the last response
				// reports one; onPreExecute nulls mWebserviceResponse while a request runs.
				if (mListView.getChildCount() > 0
						&& mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1
						&& mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()
						&& mWebserviceResponse != null && mWebserviceResponse.getNextPage() > 0) {

					mPage++;
					loadWebserviceContent();
				}
			}
		});

		final String[] filterByValues = {};

		mSpinner.setAdapter(new EventsSpinnerAdapter(this, filterByValues));

		// Restores what onSaveInstanceState stored, with page 1 as the default when no page was
		// saved.
		if (savedInstanceState != null) {

			mPage = savedInstanceState.getInt("mPage", 1);
			mFilterBy = savedInstanceState.getString("mFilterBy");

			mSearchTextEdit.setText(savedInstanceState.getString("mSearch"));

			for (int i = 0; i < filterByValues.length; i++) {

				if (mFilterBy.equalsIgnoreCase(filterByValues[i])) {
					mSpinner.setSelection(i);
					break;
				}
			}
		}

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> av, View arg1, int position, long arg3) {

				// A new filter clears the list to page 1 and loads again from the start.
				mFilterBy = (String) mSpinner.getAdapter().getItem(position);
				mListView.setAdapter(mCareersListAdapter);
				resetListAdapter();

				loadWebserviceContent();
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {
			}
		});

		// First load, made before onResume has chosen a location provider, so this request carries
		// no coordinates.
		loadWebserviceContent();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// These keys must match the ones read back in onCreate.
		outState.putInt("mPage", mPage);
		outState.putString("mSearch", mSearchTextEdit.getText().toString());
		outState.putString("mFilterBy", mFilterBy);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Career career = (Career) mCareersListAdapter.getItem(position);
		// The cast needs the adapter's list to be an ArrayList; resetListAdapter supplies one. The
		// whole list is passed so CareerActivity can page between careers.
		startActivity(new Intent(this, CareerActivity.class).putExtra(CareerActivity.EXTRA_CAREER, career)
				.putParcelableArrayListExtra(CareerActivity.EXTRA_CAREERS,
						(ArrayList<? extends Parcelable>) mCareersListAdapter.getCareers()));
		super.onListItemClick(l, v, position, id);
	}

	private void resetListAdapter() {

		// Sets a new list object rather than clearing the old one. A request that started earlier
		// holds the old object, and onPostExecute compares the two to discard its result.
		mPage = 1;
		mCareersListAdapter.setCareers(new ArrayList<Career>(0));
		mCareersListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {

		if (mLocationTimer != null) {
			mLocationTimer.cancel();
		}
		// Stops the updates that onResume requested, so no location arrives while the screen is in
		// the background.
		mLocationManager.removeUpdates(this);

		super.onPause();
	}

	@Override
	protected void onResume() {

		// Null when no enabled provider exists; the dialog then offers settings or a load without
		// location from page 1.
		mLocationProvider = getBestLocationProvider();

		if (mLocationProvider != null) {

			// Start requesting location updates
			mLocationManager.requestLocationUpdates(mLocationProvider, MIN_LOCATION_TIME, MIN_LOCATION_DISTANCE, this,
					Looper.getMainLooper());

			// Use the last known location if there is one
			Location location = mLocationManager.getLastKnownLocation(mLocationProvider);
			if (location != null) {

				// Gives the adapter a location at once instead of waiting for the first update.
				mCareersListAdapter.setLocation(location);
			}
		} else {

			new AlertDialog.Builder(this).setMessage("Please turn on GPS to view nearby careers")
					.setTitle("Enable GPS")
					.setNegativeButton("Not now", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							// onCreate has already loaded a page, so the list starts again.
							resetListAdapter();
							loadWebserviceContent();
						}
					}).setPositiveButton("Turn it on", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							// Returning from the settings screen runs onResume again, which picks
							// a provider anew.
							startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).create().show();
		}

		// One screen view is sent on every resume, including returns from CareerActivity.
		String screenName = "Careers Listing";

		Log.i(TAG, "Setting screen name: " + screenName);
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		super.onResume();
	}

	/**
	 * Asks for a fine, low-power provider without speed or altitude. Passing true limits the
	 * choice to enabled providers, so the result is null when none is enabled.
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
	 * With the text cleared, loadWebserviceContent adds no search parameter, so this reloads the
	 * unfiltered list from page 1.
	 */
	public void cancelClicked(View target) {

		mSearchTextEdit.setText("");

		searchClicked(target);
	}

	/**
	 * Resetting before loading makes the request start at page 1 and drops any answer still on its
	 * way for the old query.
	 */
	public void searchClicked(View target) {

		mSearchTextEdit.clearFocus();

		resetListAdapter();

		// Hide the virtual keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchTextEdit.getWindowToken(), 0);

		loadWebserviceContent();
	}

	/**
	 * Each call builds one request. For example, with mPage 2, the text "nurse" and a known
	 * location, the query carries method=getCareers, page=2, search=nurse, latitude and longitude.
	 * The location is read from the provider again on every call, not from the adapter.
	 */
	public void loadWebserviceContent() {

		Location lastKnownLocation = null;
		if (mLocationProvider != null) {
			lastKnownLocation = mLocationManager.getLastKnownLocation(mLocationProvider);
		}

		final UrlBuilder urlBuilder = new UrlBuilder(Constants.WebsiteRestUrl());
		urlBuilder.addParam("method", "getCareers");
		urlBuilder.addParam("page", String.valueOf(mPage));

		// An empty search box leaves out the search parameter entirely.
		if (mSearchTextEdit.getText().toString().length() > 0) {
			urlBuilder.addParam("search", mSearchTextEdit.getText().toString());
		}

		if (lastKnownLocation != null) {
			urlBuilder.addParam("latitude", String.valueOf(lastKnownLocation.getLatitude()));
			urlBuilder.addParam("longitude", String.valueOf(lastKnownLocation.getLongitude()));
		}

		// Captures the list object current when the request starts. resetListAdapter replaces that
		// object, which is how onPostExecute can tell the answer is stale.
		final List<Career> careers = mCareersListAdapter.getCareers();
		new AsyncTask<UrlBuilder, Long, WebserviceCareerResponse>() {

			@Override
			protected void onPostExecute(WebserviceCareerResponse result) {

				// A search since the request replaced the list, and this answer belongs to the old
				// query.
				if (careers != mCareersListAdapter.getCareers()) {
					return;
				}

				// Stored even when null, so a failed load stops further scroll paging until a
				// later load succeeds.
				mWebserviceResponse = result;

				mProgressBarContainer.setVisibility(View.GONE);

				if (result != null) {
					// Appends to the same list object the adapter already shows, so earlier pages
					// stay and the new items follow them.
					mCareersListAdapter.getCareers().addAll(result.getItems());

				} else if (mPage > 1) {
					// A failed further page steps mPage back by one so the page number does not move
					// past the last page that loaded. Page 1 stays the first page.
					mPage--;
				}

				mCareersListAdapter.notifyDataSetChanged();

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {

				mWebserviceResponse = null;

				mProgressBarText.setText("Loading...");
				mProgressBarContainer.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

			@Override
			protected void onCancelled() {

				mProgressBarContainer.setVisibility(View.GONE);
				super.onCancelled();
			}

			@Override
			protected WebserviceCareerResponse doInBackground(UrlBuilder... urlBuilders) {

				// Tries each builder in turn and returns the first successful response; only one
				// is passed here. Null means every attempt failed.
				for (int i = 0; i < urlBuilders.length; i++) {

					try {
						Log.d(TAG, "GetQuery: " + urlBuilders[i].toString());

						// A new client is built for every request.
						OkHttpClient client = new OkHttpClient();
						Request request = new Request.Builder().url(urlBuilders[i].toString()).get().build();
						Response response = client.newCall(request).execute();
						InputStream is = response.body().byteStream();
					
						try {

							// Get a SAXParser from the SAXPArserFactory
							SAXParserFactory spf = SAXParserFactory.newInstance();
							SAXParser sp = spf.newSAXParser();

							// Get the XMLReader of the SAXParser we created
							XMLReader xr = sp.getXMLReader();

							// Never resolve external entities
							xr.setEntityResolver(new EntityResolver() {

								@Override
								public InputSource resolveEntity(String publicId, String systemId) {
									return new InputSource(new StringReader(""));
								}
							});

							// Create a new ContentHandler and apply it to the
							// XML-Reader
							XMLHandler myXMLHandler = new XMLHandler();
							xr.setContentHandler(myXMLHandler);

							// Parse the xml-data from our URL
							xr.parse(new InputSource(is));

							// XMLHandler's map must hold "status" equal to "success", ignoring
							// case, and a "response" string holding the JSON that Gson turns into
							// the response object. Any other status falls through and ends as
							// null.
							if (myXMLHandler.getData().get("status") != null
									&& myXMLHandler.getData().get("status").equalsIgnoreCase("success")) {

								String responseJson = myXMLHandler.getData().get("response");
								Gson gson = new Gson();
								WebserviceCareerResponse result = gson.fromJson(responseJson, WebserviceCareerResponse.class);
								return result;
							}

						} catch (Exception e) {
							// Parsing and JSON errors are logged and end as null. The finally
							// block closes the body in every case.
							Log.d(TAG, e.getMessage(), e);
						} finally {
							response.body().close();
						}
					} catch (IOException e) {
						// Network errors from the call itself are logged the same way and also end
						// as null.
						Log.d(TAG, e.getMessage(), e);
					}
				}

				return null;
			}
		}.execute(urlBuilder);
	}

	@Override
	public void onLocationChanged(Location location) {

		// Only updates the adapter's location; the list is not reloaded and no new request is
		// made.
		mCareersListAdapter.setLocation(location);
	}

	/**
	 * Provider changes are not handled here; onResume chooses a provider again on the next resume.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
