/*
 * Shows one club or adult store passed in through an intent extra: its name, address, main image
 * and a map marker, plus click handlers that open social pages, the phone dialer, details,
 * pictures, events, careers and deals. onCreate reads the store, fills the views, then starts up
 * to three AsyncTasks. These fetch events, deals and a Facebook id from a REST endpoint whose XML
 * reply carries JSON in a "response" element. Their onPostExecute writes results back into the
 * shared mClubAdultStore or into mWebserviceFacebookIdResponse, which the click handlers read
 * later. onResume sets up the map and records an analytics screen view, and the options menu
 * toggles the store's favorite state.
 */
package com.tormeza.xtreme411.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.ImageLoaderListener;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.ClubAdultStoreImage;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.WebserviceDealResponse;
import com.tormeza.xtreme411.models.WebserviceEventResponse;
import com.tormeza.xtreme411.models.WebserviceFacebookIdResponse;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Extends FragmentActivity so that onCreate can find the map's SupportMapFragment through
 * getSupportFragmentManager.
 */
public class ClubStoreActivity extends FragmentActivity {
	/**
	 * Key of the required parcelable store extra; onCreate dereferences the value straight away,
	 * so callers must always supply it.
	 */
	public static final String EXTRA_CLUB_STORE = "EXTRA_CLUB_STORE";
	private static final String TAG = "ClubStoreActivity";
	/**
	 * One id serves three places: the item added in onCreateOptionsMenu, the lookup in
	 * onPrepareOptionsMenu and the switch in onOptionsItemSelected.
	 */
	private static final int ITEM_ID_FAVORITE = 0;

	/**
	 * Shared by every handler and replaced in part by the async fetches, so what the promos and
	 * deals buttons show depends on whether their fetch has finished.
	 */
	private ClubAdultStore mClubAdultStore;

	private ImageView mMainImage;
	private TextView mNameText;
	private TextView mAddressText;
	private ImageView mPromosButton;
	private ImageView mDealsButton;
	private ImageView mCareersButton;
	private ProgressBar mProgressBarDeals;
	private ProgressBar mProgressBarEvents;
	private ProgressBar mProgressBarCareers;
	private ProgressBar mProgressBarFacebook;
	private Tracker mTracker;
	private String mScreenName;

	private GoogleMap mapView;
	private SupportMapFragment mapFragment;

	/**
	 * Scales the drawable's bounds by one factor, so the aspect ratio is kept; the bitmap's pixels
	 * are left unchanged.
	 */
	private BitmapDrawable getResizedBitmapDrawable(Resources resources, Bitmap bm, int width, int height) {
		BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bm);

		int wi = bitmapDrawable.getIntrinsicWidth();
		int hi = bitmapDrawable.getIntrinsicHeight();

		float f;

		// The factor comes from whichever side differs more from its target; a tie uses the
		// height. For example, 200x100 to 100x100 gives 100-0>0, so f=0.5 and bounds 100x50, while
		// 100x300 to 100x100 gives 0-200, so f=100/300 and bounds 33x100.
		if (Math.abs(wi -width)-Math.abs(hi-height)>0) {
			f = (float)width/(float)wi;
		}
		else {
			f = (float)height/(float)hi;
		}

		// The int casts truncate toward zero, so the bounds can be one pixel smaller than the
		// exact scaled size.
		Rect r = new Rect(0, 0, (int)(wi * f), (int)(hi * f));

		bitmapDrawable.setBounds(r);

		return bitmapDrawable;
	}

	/**
	 * Any exception thrown while parsing the Twitter URL or launching an activity for it ends in
	 * the same toast.
	 */
	public void twitterClicked(View v) {
		// Build and send an Event.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory( "Club/Adult Store")
				.setAction("Twitter")
				.setLabel(mScreenName)
				.build());

		try {
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.mClubAdultStore.getTwitterUrl())));
		} catch (Exception ex) {
			Toast.makeText(this, "This Club/Store has no Twitter page", Toast.LENGTH_LONG).show();
		}
	}

	public void instagramClicked(View v) {
		// Build and send an Event.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory( "Club/Adult Store")
				.setAction("Instagram")
				.setLabel(mScreenName)
				.build());

		// The app URL is preferred over the web URL. Only a missing handler for the app URL is
		// caught; the web URL is used only when it is non-null and non-empty.
		if (!this.mClubAdultStore.getInstagramAppUrl().isEmpty()) {
			try {
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.mClubAdultStore.getInstagramAppUrl())));
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, "You need to install Instagram app", Toast.LENGTH_LONG).show();
			}
		}
		else if (this.mClubAdultStore.getInstagramUrl() != null && !this.mClubAdultStore.getInstagramUrl().isEmpty()) {
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.mClubAdultStore.getInstagramUrl())));
		}
		else {
			Toast.makeText(this, "This Club/Store has no Instagram page", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the Facebook id fetched in onCreate when it has arrived. Until then, or if the fetch
	 * failed, the field is null and the plain web URL is used.
	 */
	public void facebookClicked(View v) {
		// Build and send an Event.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory( "Club/Adult Store")
				.setAction("Facebook")
				.setLabel(mScreenName)
				.build());

		try {
			if (this.mWebserviceFacebookIdResponse != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("fb://profile/" + this.mWebserviceFacebookIdResponse.getId()));
				List<ResolveInfo> resInfoList =getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (resInfoList.size() > 0) {
					this.startActivity(intent);
				}
				else {
					this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.mClubAdultStore.getFacebookUrl())));
				}
			}
			else if (this.mClubAdultStore.getFacebookUrl() != null) {
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.mClubAdultStore.getFacebookUrl())));
			}
			else {
				Toast.makeText(this, "This Club/Store has an invalid Facebook page", Toast.LENGTH_LONG).show();
			}
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "This Club/Store has no Facebook page", Toast.LENGTH_LONG).show();
		}
	}

	public void snapchatClicked(View v) {
		// Build and send an Event.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory( "Club/Adult Store")
				.setAction("Snapchat")
				.setLabel(mScreenName)
				.build());

		// Unlike the Instagram path there is no web fallback: an empty Snapchat URL only shows a
		// toast.
		if (!this.mClubAdultStore.getSnapchatUrl().isEmpty()) {
			try {
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.mClubAdultStore.getSnapchatUrl())));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "You need to install Snapchat app", Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, "This Club/Store has no Snapchat", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds absolute URLs by prefixing the website URL to each image's original path. With no
	 * images nothing happens at all.
	 */
	public void mainImageClicked(View v) {
		if (this.mClubAdultStore.getImages().size() > 0) {
			List<String> imageUrls = new ArrayList<String>();
			for (ClubAdultStoreImage image : this.mClubAdultStore.getImages()) {
				imageUrls.add(Constants.WebsiteUrl().concat(image.getFileOriginalPath()));
			}
			// The cast to ArrayList works because the list was created as an ArrayList just above.
			this.startActivity(new Intent(this,ImageFlipperActivity.class).putStringArrayListExtra("EXTRA_IMAGES",(ArrayList<String>) imageUrls));
		}
	}

	public void promosClicked(View v) {
		// Opens the first event together with the full list. The list may be the one fetched in
		// onCreate or the one that came with the intent, depending on timing.
		if (ClubStoreActivity.this.mClubAdultStore.getEvents().size() > 0) {
			this.startActivity(new Intent(this,EventActivity.class)
					.putExtra("EXTRA_EVENT", (Parcelable) this.mClubAdultStore
							.getEvents()
							.get(0))
							.putParcelableArrayListExtra("EXTRA_EVENTS", (ArrayList<? extends Parcelable>) this.mClubAdultStore.getEvents()));
		}
		else {
			Toast.makeText(this, "No events or promos are available.", Toast.LENGTH_LONG).show();
		}
	}

	public void detailsClicked(View v) {
		// The dialog's Close button needs no action, because a dialog button dismisses the dialog
		// by default.
		new AlertDialog.Builder(this).setTitle("Details").setMessage(this.mClubAdultStore.getDetails()).setNegativeButton("Close",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	public void picsClicked(View v) {
		if (this.mClubAdultStore.getImages().size() > 0) {
			List<String> imageUrls = new ArrayList<String>();
			for (ClubAdultStoreImage image : this.mClubAdultStore.getImages()) {
				imageUrls.add(Constants.WebsiteUrl().concat(image.getFileOriginalPath()));
			}
			this.startActivity(new Intent(this,ImageFlipperActivity.class).putStringArrayListExtra("EXTRA_IMAGES",(ArrayList<String>) imageUrls));
		}
	}

	public void careersClicked(View v) {
		// Careers are never refetched here, so only the careers carried in the intent's store are
		// shown.
		if (this.mClubAdultStore.getCareers().size() > 0) {
			this.startActivity(new Intent(this,CareerActivity.class)
					.putExtra("EXTRA_CAREER", (Parcelable) this.mClubAdultStore
							.getCareers()
							.get(0))
							.putParcelableArrayListExtra("EXTRA_CAREERs", (ArrayList<? extends Parcelable>) this.mClubAdultStore.getCareers()));
		}
		else {
			Toast.makeText(this, "No careers are available.", Toast.LENGTH_LONG).show();
		}
	}

	public void dealsClicked(View v) {
		if (this.mClubAdultStore.getDeals().size() > 0) {
			// Passes the whole store rather than a list, so DealsActivity receives whatever deals
			// the fetch in onCreate has stored by now.
			this.startActivity(new Intent(this,DealsActivity.class)
			.putExtra("EXTRA_CLUB_ADULT_STORE", this.mClubAdultStore));
		}
		else {
			Toast.makeText(this, "No deals are available.", Toast.LENGTH_LONG).show();
		}
	}

	public void phoneClicked(View v) {
		try {
			// Build and send an Event.
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory( "Club/Adult Store")
					.setAction("Call")
					.setLabel(mScreenName)
					.build());
		
		// Strips spaces, parentheses, dashes and dots before building the tel URI, so "(555)
		// 123-4567" becomes tel:5551234567. A null phone or a launch failure ends in the toast.
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + this.mClubAdultStore.getPhone().replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace(".", ""))));
		} catch (Exception ex) {
			Toast.makeText(this, "This Club/Store has no valid Phone Number", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set only by the Facebook-id task's onPostExecute and read by facebookClicked; null means no
	 * id yet or no successful lookup.
	 */
	protected WebserviceFacebookIdResponse mWebserviceFacebookIdResponse = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the map fragment and views below can be found.
		setContentView(R.layout.activity_club_store);
		mapFragment = (SupportMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.mapView);

		// Read before anything else touches mClubAdultStore, including the screen name and all
		// three requests.
		this.mClubAdultStore = getIntent().getParcelableExtra(EXTRA_CLUB_STORE);
		mScreenName = this.mClubAdultStore.getAnalyticsScreenName();
		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		this.mPromosButton = (ImageView)findViewById(R.id.promosButton);
		this.mDealsButton = (ImageView)findViewById(R.id.dealsButton);
		this.mCareersButton = (ImageView)findViewById(R.id.careersButton);
		this.mProgressBarDeals = (ProgressBar)findViewById(R.id.progressBarDeals);
		this.mProgressBarEvents = (ProgressBar)findViewById(R.id.progressBarEvents);
		this.mProgressBarCareers = (ProgressBar)findViewById(R.id.progressBarCareers);
		this.mProgressBarFacebook = (ProgressBar)findViewById(R.id.progressBarFacebook);
		mMainImage = (ImageView)findViewById(R.id.mainImageView);
		this.mNameText = (TextView)findViewById(R.id.nameText);
		this.mAddressText = (TextView)findViewById(R.id.addressText);
		// No adapter is passed; the listener simply puts the loaded bitmap into the main image.
		this.mClubAdultStore.loadMainImage(new ImageLoaderListener() {
			@Override
			public void imageLoaded(String url, Bitmap bitmap,
					BaseAdapter adapter) {
				mMainImage.setImageBitmap(bitmap);
			}
		}, null);
		this.mNameText.setText(this.mClubAdultStore.getName());
		// String.format writes a null street, city or state as the text "null".
		this.mAddressText.setText(String.format(
				"%s %s %s",
				this.mClubAdultStore.getStreet(),
				this.mClubAdultStore.getCity(),
				this.mClubAdultStore.getState()
				));
		setTitle(this.mClubAdultStore.getName());

		// Building a URI or URL-encoding a value can throw. Because the tasks start in order, a
		// failure here also skips every task after it.
		try {

			// Get the events
			new AsyncTask<URI, Integer, WebserviceEventResponse>() {
				@Override
				protected void onPreExecute() {
					// The promos button stays disabled while events load, so it cannot open a list
					// that is about to be replaced.
					mProgressBarEvents.setVisibility(View.VISIBLE);
					mPromosButton.setEnabled(false);
					super.onPreExecute();
				}

				@Override
				protected WebserviceEventResponse doInBackground(URI... uri) {
					WebserviceEventResponse result = null;
					// Only one URI is ever passed. This loop has no break, so with several URIs a
					// later success would override an earlier one.
					for (URI website : uri) {
						Response response = null;
						try {
							OkHttpClient httpClient = new OkHttpClient();
							Request request = new Request.Builder()
									.url(website.toString())
									.get()
									.build();
							response = httpClient.newCall(request).execute();
							// The body is parsed as XML; XMLHandler collects element values into a
							// map read through getData with the keys "status" and "response".
							InputStream inputStream = response.body().byteStream();

							XMLReader xmlReader =
									SAXParserFactory
									.newInstance()
									.newSAXParser()
									.getXMLReader();

							XMLHandler xmlHandler = new XMLHandler();
							xmlReader.setContentHandler(xmlHandler);
							InputSource inputSource = new InputSource(inputStream);
							xmlReader.parse(inputSource);

							String status = xmlHandler.getData().get("status");

							// Only a case-insensitive "success" status is accepted; any other
							// status, a parse error or a network error leaves the result null.
							if (status != null && status.equalsIgnoreCase("success")) {
								String responseJson = xmlHandler.getData().get("response");
								result = new Gson().fromJson(responseJson, WebserviceEventResponse.class);
							}
						} catch (Exception ex) {
							// Failures are only logged, so the user just sees the spinner
							// disappear and the old event list remain.
							Log.d(TAG, ex.getMessage(), ex);
						} finally {
							// Closes the body so the connection is released, whatever the outcome.
							if (response != null) {
								// Runs even when parsing throws, so the connection's body is
								// always closed once a response exists.
								response.body().close();
							}
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(WebserviceEventResponse result) {
					mProgressBarEvents.setVisibility(View.GONE);
					mPromosButton.setEnabled(true);

					// A null result keeps the events that came with the intent's store.
					if (result != null) {
						mClubAdultStore.setEvents(result.getItems());
					}

					super.onPostExecute(result);
				}
			}.execute(new URI(Constants.WebsiteRestUrl() + "?method=getEvents&clubAdultStoreId=" + this.mClubAdultStore.getId()));

			// Get the deals
			new AsyncTask<URI, Integer, WebserviceDealResponse>() {
				@Override
				protected void onPreExecute() {
					// The deals button is disabled while loading and enabled again in
					// onPostExecute, whether the fetch succeeded or failed.
					mProgressBarDeals.setVisibility(View.VISIBLE);
					mDealsButton.setEnabled(false);
					super.onPreExecute();
				}

				@Override
				protected WebserviceDealResponse doInBackground(URI... uri) {
					WebserviceDealResponse result = null;
					for (URI website : uri) {
						Log.d(TAG, website.toString());
						Response response = null;
						try {
							OkHttpClient httpClient = new OkHttpClient();
							Request request = new Request.Builder()
									.url(website.toString())
									.get()
									.build();
							response = httpClient.newCall(request).execute();
							Log.d(TAG, "Got a response");
							InputStream inputStream = response.body().byteStream();
							XMLReader xmlReader =
									SAXParserFactory
									.newInstance()
									.newSAXParser()
									.getXMLReader();

							XMLHandler xmlHandler = new XMLHandler();
							xmlReader.setContentHandler(xmlHandler);
							InputSource inputSource = new InputSource(inputStream);
							xmlReader.parse(inputSource);

							String status = xmlHandler.getData().get("status");
							Log.d(TAG, "Got a status: " + status);
							if (status != null && status.equalsIgnoreCase("success")) {
								String responseJson = xmlHandler.getData().get("response");
								Log.d(TAG, "Got a responseJson: " + responseJson);
								Gson gson = new Gson();
								result = gson.fromJson(responseJson, WebserviceDealResponse.class);
								Log.d(TAG, "Finished getting json result object");
								// Stops at the first successful URI, so any later URIs are never
								// requested.
								break;
							}
						}catch(Exception ex) {
							Log.d(TAG, ex.getMessage(), ex);
						} finally {
							// Closes the body so the connection is released, whatever the outcome.
							if (response != null) {
								response.body().close();
							}
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(WebserviceDealResponse result) {
					mProgressBarDeals.setVisibility(View.GONE);
					mDealsButton.setEnabled(true);

					Log.d(TAG, result == null ? "null" : result.toString());
					if (result != null) {
						Log.d(TAG, "Result is not null");
						Log.d(TAG, "Got " + result.getItems().size() + " item(s)");
						// Replaces the deals on the shared store that dealsClicked later passes to
						// DealsActivity.
						mClubAdultStore.setDeals(result.getItems());
					}
					super.onPostExecute(result);
				}
			}.execute(new URI(Constants.WebsiteRestUrl() + "?method=getDeals&customerId="+URLEncoder.encode(MainActivity.GetCustomerId(this), "utf-8")+"&clubAdultStoreId=" + this.mClubAdultStore.getId()));

			// Get the Facebook Id, for a store that has a Facebook URL to look up
			if (this.mClubAdultStore.getFacebookUrl() != null)
			new AsyncTask<URI, Integer, WebserviceFacebookIdResponse>() {
				@Override
				protected void onPreExecute() {
					// No button is disabled here, so tapping Facebook before this finishes falls
					// back to the web URL.
					mProgressBarFacebook.setVisibility(View.VISIBLE);
					super.onPreExecute();
				}

				@Override
				protected WebserviceFacebookIdResponse doInBackground(URI... uri) {
					WebserviceFacebookIdResponse result = null;
					for (URI website : uri) {
						Response response = null;
						try {
							OkHttpClient httpClient = new OkHttpClient();
							Request request = new Request.Builder()
									.url(website.toString())
									.get()
									.build();
							response = httpClient.newCall(request).execute();
							InputStream inputStream = response.body().byteStream();

							XMLReader xmlReader =
									SAXParserFactory
									.newInstance()
									.newSAXParser()
									.getXMLReader();

							XMLHandler xmlHandler = new XMLHandler();
							xmlReader.setContentHandler(xmlHandler);
							InputSource inputSource = new InputSource(inputStream);
							xmlReader.parse(inputSource);

							String status = xmlHandler.getData().get("status");

							if (status != null && status.equalsIgnoreCase("success")) {
								String responseJson = xmlHandler.getData().get("response");
								result = new Gson().fromJson(responseJson, WebserviceFacebookIdResponse.class);
							}
						} catch (Exception ex) {
							Log.d(TAG, ex.getMessage(), ex);
						} finally {
							// Closes the body so the connection is released, whatever the outcome.
							if (response != null) {
								response.body().close();
							}
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(WebserviceFacebookIdResponse result) {
					// Stored even when null, which keeps facebookClicked on its web-URL path after
					// a failed lookup.
					mWebserviceFacebookIdResponse = result;
					mProgressBarFacebook.setVisibility(View.GONE);
					super.onPostExecute(result);
				}
			}.execute(new URI(Constants.WebsiteRestUrl() + "?method=getFacebookId&facebookUrl=" + URLEncoder.encode(this.mClubAdultStore.getFacebookUrl(), "utf-8")));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title set here is provisional; onPrepareOptionsMenu rewrites it and the icon from
		// the current favorite state.
		menu.add(0, ITEM_ID_FAVORITE, Menu.NONE, "Favorite");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Evaluated each time the menu is prepared, so the title and star icon follow every
		// toggle.
		boolean isFav = this.mClubAdultStore.isFavorite(this);

		menu.findItem(ITEM_ID_FAVORITE)
				.setTitle(isFav ? "Un-Favorite" : "Favorite")
				.setIcon(isFav ? android.R.drawable.star_on : android.R.drawable.star_off);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case ITEM_ID_FAVORITE:
				// Flips the stored favorite state; the menu picks up the new state the next time
				// it is prepared.
				this.mClubAdultStore.setIsFavorite(!this.mClubAdultStore.isFavorite(this), this);
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// When the map is not ready, getMap returns null and all map setup is skipped for this
		// resume.
		mapView = mapFragment.getMap();
		if (mapView != null) {
			mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mapView.setMyLocationEnabled(true);
			mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				// Inflated once per adapter and reused for every marker, so each call just
				// rewrites its title text.
				private final View window = getLayoutInflater().inflate(R.layout.map_window,
						null);

				@Override
				public View getInfoWindow(Marker marker) {
					TextView title = ((TextView) window.findViewById(R.id.title));

					// The info window shows the address rather than the marker's title or snippet.
					String strTitle = mClubAdultStore.getStreet() + " " + mClubAdultStore.getCity() + " " + mClubAdultStore.getState();
					title.setText(strTitle);
					return window;
				}

				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}
			});
			mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
				}
			});
			mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory( "Club/Adult Store")
							.setAction("Map Directions")
							.setLabel(mScreenName)
							.build());

					// The source address is left empty, so the maps page starts from its own
					// default origin and routes to the store's coordinates.
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
							.parse("https://maps.google.com/maps?saddr=&daddr="
									+ mClubAdultStore.getLatitude() + ","
									+ mClubAdultStore.getLongitude())));
				}
			});
		}

		if (mapView != null) {
			// onResume runs on every return to the foreground, so clearing first keeps the store
			// from getting duplicate markers.
			mapView.clear();
			MarkerOptions marker = new MarkerOptions()
					.position(
							new LatLng(Double.parseDouble(mClubAdultStore
									.getLatitude()), Double
									.parseDouble(mClubAdultStore.getLongitude())))
					.title(mClubAdultStore.getName())
					.snippet(mClubAdultStore.getStreet() + " " + mClubAdultStore.getCity() + " " + mClubAdultStore.getState());
			mapView.addMarker(marker);
			// Centers on the marker at zoom 11 with no tilt and a north-up bearing.
			CameraUpdate location = CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(), 11f, 0, 0));
			mapView.moveCamera(location);
		}

		Log.i(TAG, "Setting screen name: " + mScreenName);
		// The screen name is set and a hit is sent on every resume, so each return to the screen
		// counts as a new view.
		mTracker.setScreenName(mScreenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		super.onResume();
	}
}
