/*
 * Binds a list of Career entries to list rows showing a logo, a name, the linked store's name and,
 * when a location is set, the distance to that store in miles. getView reuses rows through a
 * holder kept in each row's tag. A logo that is not loaded yet is requested through
 * Career.loadIconImage, with the holder as the listener; its callback redraws the whole list, so
 * getView runs again and finds the bitmap. setLocation redraws at once, while after setCareers the
 * caller has to call notifyDataSetChanged.
 */
package com.tormeza.xtreme411;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeza.xtreme411.models.Career;

import java.util.ArrayList;
import java.util.List;

public class CareersListAdapter extends BaseAdapter {

	private Location mLocation = null;
	/**
	 * Starts empty so getCount returns 0 before setCareers is called; the list passed to
	 * setCareers is kept by reference, not copied.
	 */
	private List<Career> mCareers = new ArrayList<Career>(0);
	/**
	 * Reassigned on every getView call, so it only holds the holder of the row currently being
	 * bound.
	 */
	private CareersViewHolder mHolder;
	private Context mContext;
	
	public CareersListAdapter(Context context) {
		super();
		
		mContext = context;
	}
	
	public Location getLocation() {
		return mLocation;
	}

	public void setLocation(Location location) {
		this.mLocation = location;
		this.notifyDataSetChanged();
	}
	
	public List<Career> getCareers() {
		return mCareers;
	}

	public void setCareers(List<Career> careers) {
		this.mCareers = careers;
	}

	@Override
	public int getCount() {
		return getCareers().size();
	}

	@Override
	public Object getItem(int position) {
		return getCareers().get(position);
	}

	@Override
	public long getItemId(int position) {
		return Long.valueOf(getCareers().get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_careers_list_item, null);
			
			mHolder = new CareersViewHolder();

			mHolder.imageView = (ImageView)v.findViewById(R.id.imageView);
			mHolder.title = (TextView)v.findViewById(R.id.title);
			mHolder.interval = (TextView)v.findViewById(R.id.interval);
			mHolder.clubStore = (TextView)v.findViewById(R.id.clubStore);
			mHolder.distance = (TextView)v.findViewById(R.id.distance);

			v.setTag(mHolder);			
		}
		else {
			mHolder = (CareersViewHolder)v.getTag();
		}
		
		Career career = (Career)getItem(position);
		
		// Set the imageView
		if (career.getLogoResizedUrl()!= null) {
			// Only reached when the career has a resized logo URL; a null bitmap means the logo is
			// not loaded yet, so the row is blanked first and does not show a recycled row's logo
			// while loading.
			Bitmap bitmap = career.getIconImage().get();
			if (bitmap != null) {
				mHolder.imageView.setImageBitmap(bitmap);
			}
			else {
				mHolder.imageView.setImageBitmap(null);
				career.loadIconImage(mHolder, this);
			}
		}
		else {
			mHolder.imageView.setImageBitmap(null);
		}
		mHolder.title.setText(career.getName());
		mHolder.clubStore.setText(career.getClubAdultStore().getName());

		if (getLocation() != null) {
	        // distanceBetween writes meters into element 0 and may write bearings into elements 1
	        // and 2; dividing by 1609.344 meters per mile gives miles, e.g. 8046.72 m becomes "5.0
	        // miles away".
	        float[] distance = new float[3];
	        Location.distanceBetween(Double.valueOf(career.getClubAdultStore().getLatitude()), 
	        						 Double.valueOf(career.getClubAdultStore().getLongitude()), 
	        						 getLocation().getLatitude(), 
	        						 getLocation().getLongitude(), 
	        						 distance);
	        
	        mHolder.distance.setText(String.format("%.1f miles away", distance[0]/1609.344f));
		}
		else {
			// Cleared explicitly because a recycled row would otherwise keep the previous row's
			// distance text.
			mHolder.distance.setText("");
		}
        		
		return v;
	}
	
	

	/* This is the container view holder
	 */
	private static class CareersViewHolder implements ImageLoaderListener {
		ImageView imageView;
		TextView title;
		TextView interval;
		TextView clubStore;
		TextView distance;

		/**
		 * Ignores the URL and bitmap and only redraws all rows; getView then reads the loaded
		 * bitmap from the career itself.
		 */
		@Override
		public void imageLoaded(String sourceUrl, Bitmap bitmap, BaseAdapter adapter) {
			adapter.notifyDataSetChanged();
		}
	}

}
