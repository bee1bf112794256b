/*
 * Shows clubs and stores in list rows with name, phone, street, city with a state abbreviation and
 * an optional distance, and, for premium entries, a logo downloaded over HTTP. getView asks
 * loadBitmap for the logo URL; a cache miss starts a BitmapWorkerTask that downloads while holding
 * mMemoryCacheLock and stores the bitmap in the LruCache. On success the task calls
 * notifyDataSetChanged, so getView runs again and reads the bitmap from the cache. URLs that fail
 * go into a static list shared by all instances and are not fetched again. The store list and
 * location are set without a redraw, so rows show new values only after the caller calls
 * notifyDataSetChanged.
 */
package com.tormeza.xtreme411;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.ClubsStoresState;
import com.tormeza.xtreme411.models.Constants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ClubsStoresListAdapter extends BaseAdapter {
	
	public static final String TAG = "ClubsStoresListAdapter";
	
    /**
     * Keyed by the full logo URL and sized in kilobytes through sizeOf in the constructor.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Held by each download for its whole run, so at most one download proceeds at a time per
     * adapter.
     */
    private Object mMemoryCacheLock;
	private List<ClubsStoresState> mStates = new ArrayList<ClubsStoresState>();
	/**
	 * Static, so a URL that failed in one adapter instance is also skipped by every other; Vector
	 * synchronizes each call, which lets worker threads check and add entries.
	 */
	private static final Vector<String> badUrls = new Vector<String>();
	/**
	 * Maps a state name exactly as received to its abbreviation; filled lazily by
	 * getStateAbbreviation.
	 */
	private Map<String, String> mStatesMap = new HashMap<String, String>();
	private List<ClubAdultStore> mClubsAdultStores = new ArrayList<ClubAdultStore>(0);
	/**
	 * Reassigned on every getView call and only describes the row being bound at that moment.
	 */
	private ClubsStoresViewHolder mHolder;
	private Context mContext;
	private Location mLocation = null;
	
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		
		public BitmapWorkerTask() {
		}

        /***************************************************************
         *  @info - onPostExecute
         ***************************************************************/
		@Override
		protected void onPostExecute(Bitmap result) {
			
			// Runs on the UI thread. The result is not used here; the redraw makes getView find
			// the bitmap in the cache instead. A failed logo is not cached, so it gets no redraw,
			// which would only start another task.
			if (result != null) {
				ClubsStoresListAdapter.this.notifyDataSetChanged();
			}
			
			super.onPostExecute(result);
		}
		
        /***************************************************************
         *  @info - doInBackground
         ***************************************************************/
		@Override
		protected Bitmap doInBackground(String... params) {
			
			synchronized (mMemoryCacheLock) {
				Bitmap bitmap = null;
				
				// A URL already in badUrls yields null without any network call, and onPostExecute
				// then skips the redraw.
				if (badUrls.contains(params[0]) == false) {
					HttpURLConnection conn = null;
					try {
						URL url = new URL(params[0]);
						conn = (HttpURLConnection) url.openConnection();
				        conn.setDoInput(true);
				        conn.connect();
				        InputStream is = conn.getInputStream();
				        
				        BitmapFactory.Options options = new BitmapFactory.Options();
				        // Decoded at full size with default options. If decoding gives null,
				        // LruCache.put rejects the null value with an exception, so the catch
				        // below marks that URL as bad as well.
				        bitmap = BitmapFactory.decodeStream( is, null, options);	
				        addBitmapToMemoryCache(params[0], bitmap);	 
					}
			        catch(Exception e) {
			        	// Any failure, from a malformed URL to a network or decode error, lists
			        	// the URL as bad; the list is private and never cleared in this class, so
			        	// the URL stays skipped for the life of the process.
			        	badUrls.add(params[0]);
			        	Log.d(TAG, e.getMessage(), e);
			        }
					finally {
						if (conn != null) {
							// Runs on success and on failure, so the connection is released either
							// way.
							conn.disconnect();
						}
					}
				}
				
		        return bitmap;
			}
       }
    }

	/***************************************************************
	 *  @info - constructor
	 ***************************************************************/
    public ClubsStoresListAdapter(Context context) {
		super();
		
		mContext = context;
		// Has to exist before any task runs, since doInBackground synchronizes on it.
		mMemoryCacheLock = new Object();
		
		// Add states
		mStates.add(new ClubsStoresState("Alabama","AL"));
		mStates.add(new ClubsStoresState("Alaska","AK"));
		mStates.add(new ClubsStoresState("Arizona","AZ"));
		mStates.add(new ClubsStoresState("Arkansas","AR"));
		mStates.add(new ClubsStoresState("California","CA"));
		mStates.add(new ClubsStoresState("Colorado","CO"));
		mStates.add(new ClubsStoresState("Connecticut","CT"));
		mStates.add(new ClubsStoresState("Delaware","DE"));
		mStates.add(new ClubsStoresState("District of Columbia","DC"));
		mStates.add(new ClubsStoresState("Florida","FL"));
		mStates.add(new ClubsStoresState("Georgia","GA"));
		mStates.add(new ClubsStoresState("Guam","GU"));
		mStates.add(new ClubsStoresState("Hawaii","HI"));
		mStates.add(new ClubsStoresState("Idaho","ID"));
		mStates.add(new ClubsStoresState("Illinois","IL"));
		mStates.add(new ClubsStoresState("Indiana","IN"));
		mStates.add(new ClubsStoresState("Iowa","IA"));
		mStates.add(new ClubsStoresState("Kansas","KS"));
		mStates.add(new ClubsStoresState("Kentucky","KY"));
		mStates.add(new ClubsStoresState("Louisiana","LA"));
		mStates.add(new ClubsStoresState("Maine","ME"));
		mStates.add(new ClubsStoresState("Maryland","MD"));
		mStates.add(new ClubsStoresState("Massachusetts","MA"));
		mStates.add(new ClubsStoresState("Michigan","MI"));
		mStates.add(new ClubsStoresState("Minnesota","MN"));
		mStates.add(new ClubsStoresState("Mississippi","MS"));
		mStates.add(new ClubsStoresState("Missouri","MO"));
		mStates.add(new ClubsStoresState("Montana","MT"));
		mStates.add(new ClubsStoresState("Nebraska","NE"));
		mStates.add(new ClubsStoresState("Nevada","NV"));
		mStates.add(new ClubsStoresState("New Hampshire","NH"));
		mStates.add(new ClubsStoresState("New Jersey","NJ"));
		mStates.add(new ClubsStoresState("New Mexico","NM"));
		mStates.add(new ClubsStoresState("New York","NY"));
		mStates.add(new ClubsStoresState("North Carolina","NC"));
		mStates.add(new ClubsStoresState("North Dakota","ND"));
		mStates.add(new ClubsStoresState("Ohio","OH"));
		mStates.add(new ClubsStoresState("Oklahoma","OK"));
		mStates.add(new ClubsStoresState("Oregon","OR"));
		mStates.add(new ClubsStoresState("Pennsylvania","PA"));
		mStates.add(new ClubsStoresState("Rhode Island","RI"));
		mStates.add(new ClubsStoresState("South Carolina","SC"));
		mStates.add(new ClubsStoresState("South Dakota","SD"));
		mStates.add(new ClubsStoresState("Tennessee","TN"));
		mStates.add(new ClubsStoresState("Texas","TX"));
		mStates.add(new ClubsStoresState("Utah","UT"));
		mStates.add(new ClubsStoresState("Vermont","VT"));
		mStates.add(new ClubsStoresState("Virgin Islands","VI"));
		mStates.add(new ClubsStoresState("Virginia","VA"));
		mStates.add(new ClubsStoresState("Washington","WA"));
		mStates.add(new ClubsStoresState("West Virginia","WV"));
		mStates.add(new ClubsStoresState("Wisconsin","WI"));
		mStates.add(new ClubsStoresState("Wyoming","WY"));

	    // Get max available VM memory, exceeding this amount will throw an
	    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
	    // int in its constructor.
	    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	    // Use 1/4th of the available memory for this memory cache.
	    final int cacheSize = maxMemory / 4;

	    // With a 64 MB heap, maxMemory is 65536 KB and the cache holds up to 16384 KB of bitmaps
	    // before evicting the least recently used. A 200 by 200 ARGB_8888 bitmap is 160000 bytes
	    // and counts as 156 KB; a bitmap under 1024 bytes counts as 0 because of integer division.
	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	    	
	    	/***************************************************************
	    	 *  @info - sizeOf
	    	 ***************************************************************/
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	            return bitmap.getByteCount() / 1024;
	        }
	    };
	}
    
	/***************************************************************
	 *  @info - addBitmapToMemoryCache
	 ***************************************************************/
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a key; a later one for the same URL is only logged and
        // dropped.
        if (getBitmapFromMemCache(key) == null) {
        	Log.d(TAG, "Added bitmap to cache: " + key);
        	mMemoryCache.put(key, bitmap);
        }
        else {
        	Log.d(TAG, "Failed to add bitmap to cache: " + key);
        }
    }
    
	/***************************************************************
	 *  @info - loadBitmap
	 ***************************************************************/
    public Bitmap loadBitmap(String imageKey) {
        // On a hit the cached bitmap is returned at once. On a miss it returns null and starts a
        // new task; the row stays without a logo until that task's redraw brings getView back here
        // with a hit.
        Bitmap bitmap = getBitmapFromMemCache(imageKey);
        if (bitmap == null) {
        	BitmapWorkerTask task = new BitmapWorkerTask();
            task.execute(imageKey);
        }
        
        return bitmap;
    }
    
	/***************************************************************
	 *  @info - getBitmapFromMemCache
	 ***************************************************************/
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
	
	/***************************************************************
	 *  @info - getLocation
	 ***************************************************************/
	public Location getLocation() {
		return mLocation;
	}

	/***************************************************************
	 *  @info - setLocation
	 ***************************************************************/
	public void setLocation(Location location) {
		// Only stores the location; shown distances change on the next getView, for example after
		// notifyDataSetChanged.
		this.mLocation = location;
	}
	/***************************************************************
	 *  @info - getClubsAdultStores
	 ***************************************************************/
	public List<ClubAdultStore> getClubsAdultStores() {
		return mClubsAdultStores;
	}

	/***************************************************************
	 *  @info - setClubsAdultStores
	 ***************************************************************/
	public void setClubsAdultStores(List<ClubAdultStore>clubsAdultStores) {
		// Kept by reference without a redraw; getCount, getItem and getView read this list
		// directly.
		this.mClubsAdultStores = clubsAdultStores;
	}

	/***************************************************************
	 *  @info - getCount
	 ***************************************************************/
	@Override
	public int getCount() {
		return getClubsAdultStores().size();
	}

	/***************************************************************
	 *  @info - getItem
	 ***************************************************************/
	@Override
	public Object getItem(int position) {
		return getClubsAdultStores().get(position);
	}

	/***************************************************************
	 *  @info - getItemId
	 ***************************************************************/
	@Override
	public long getItemId(int position) {
		String id = ((ClubAdultStore)getItem(position)).getId();
		// The id string has to hold a decimal long; anything else makes parseLong throw
		// NumberFormatException.
		return Long.parseLong(id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_clubs_stores_list_item, null);
			
			mHolder = new ClubsStoresViewHolder();

			mHolder.imageView = (ImageView)v.findViewById(R.id.imageView);
			mHolder.title = (TextView)v.findViewById(R.id.title);
			mHolder.street = (TextView)v.findViewById(R.id.street);
			mHolder.cityState = (TextView)v.findViewById(R.id.cityState);
			mHolder.distance = (TextView)v.findViewById(R.id.distance);
			mHolder.fullDetails = (TextView)v.findViewById(R.id.fullDetails);
			mHolder.phone = (TextView)v.findViewById(R.id.phone);

			v.setTag(mHolder);			
		}
		else {
			mHolder = (ClubsStoresViewHolder)v.getTag();
		}
		
		ClubAdultStore clubAdultStore = (ClubAdultStore)getItem(position);
		
		mHolder.title.setText(clubAdultStore.getName());
		mHolder.phone.setText(clubAdultStore.getPhone());
		
		// Premium entries show full details and their logo
		if (clubAdultStore.getIsPremium().equalsIgnoreCase("1")) {
			mHolder.fullDetails.setVisibility(View.VISIBLE);
			mHolder.fullDetails.setText("Full Details");
			
			if (clubAdultStore.getLogoOriginalUrl() != null) {
				// The stored path is appended to the site base URL, and that full URL is both the
				// cache key and the download address.
				String logoUrl = Constants.WebsiteUrl().concat(clubAdultStore.getLogoOriginalUrl());
				Bitmap bitmap = loadBitmap(logoUrl);
				// A null result clears the image, so a recycled row never shows another store's
				// logo while this one loads.
				mHolder.imageView.setImageBitmap(bitmap);
			}
			else {
				mHolder.imageView.setImageBitmap(null);
			}
		}
		else {
			mHolder.fullDetails.setVisibility(View.GONE);
			mHolder.imageView.setImageBitmap(null);
		}
		mHolder.street.setText(clubAdultStore.getStreet());
		// For example, city "Austin" and state "Texas" give "Austin TX"; a state name with no
		// match is shown as given.
		mHolder.cityState.setText(String.format("%s %s", clubAdultStore.getCity(), getStateAbbreviation(clubAdultStore.getState())));
		
		// If the club/store is preferred make a red border
		RectShape rect = new RectShape();
		// A new drawable is made for each bind and both branches set it as the background, so a
		// recycled row never keeps the previous store's border. Stroke width 0 draws a one-pixel
		// hairline with Android's Paint, so rows that are not preferred still get a thin black
		// outline.
		ShapeDrawable rectShapeDrawable = new ShapeDrawable(rect);
		Paint paint = rectShapeDrawable.getPaint();
		if (clubAdultStore.getIsPreferred().equalsIgnoreCase("1")) {
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			v.setBackground(rectShapeDrawable);
		}
		else {
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0);
			v.setBackground(rectShapeDrawable);
		}
		
		if (mLocation != null) {
	        // Element 0 receives the distance in meters from the store to the current location; at
	        // 1609.344 meters per mile, 3218.688 m becomes "2.0 miles away".
	        float[] distance = new float[3];
	        Location.distanceBetween(Double.valueOf(clubAdultStore.getLatitude()), 
	        						 Double.valueOf(clubAdultStore.getLongitude()), 
	        						 mLocation.getLatitude(), 
	        						 mLocation.getLongitude(), 
	        						 distance);
	        
	        mHolder.distance.setText(String.format("%.1f miles away", distance[0]/1609.344f));
		}
		else {
			// Cleared so a recycled row does not keep an earlier store's distance.
			mHolder.distance.setText("");
		}
        		
		return v;
	}
	
	/***************************************************************
	 *  @info - getStateAbbreviation
	 ***************************************************************/
	private String getStateAbbreviation(String s) {
		// Looks up the exact string received; a hit is returned without scanning the table.
		String r = mStatesMap.get(s);
		
		if (r == null) {
			// On a miss the table is scanned case-insensitively, e.g. "new york" matches "New
			// York", and "new york" is then mapped to "NY" for later calls.
			for (ClubsStoresState state: mStates) {
				if (state.getName().equalsIgnoreCase(s)) {
					mStatesMap.put(s, state.getAbbreviation());
					r = state.getAbbreviation();
					
					break;
				}
			}
		}
		else {
			return mStatesMap.get(s);
		}
		
		// A name with no match, such as "Ontario", is returned unchanged and not stored, so each
		// later call scans the table again.
		return r == null ? s : r;
	}

	/* This is the container view holder
	 */
	private static class ClubsStoresViewHolder {
		ImageView imageView;
		TextView title;
		TextView street;
		TextView cityState;
		TextView distance;
		TextView fullDetails;
		TextView phone;
	}
}
