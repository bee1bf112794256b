/*
 * Feeds a spinner from a fixed array of title strings. The closed spinner and the drop-down list
 * each inflate their own layout, and each row's TextView is kept in a holder stored in the row's
 * tag. The titles are copied once in the constructor and observer registration does nothing, so
 * the contents never change after construction.
 */
package com.tormeza.xtreme411;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class ClubsStoresSpinnerAdapter implements SpinnerAdapter {

	private Context mContext;
	private ViewHolder mViewHolder;
	private DropDownHolder mDropDownHolder;
	private String[] mViewTitles;

	public ClubsStoresSpinnerAdapter(Context context, String[] titles) {
		super();
		
		mContext = context;
		
		// Copying means later changes to the caller's array do not reach the spinner; a null array
		// throws at titles.length.
		mViewTitles = new String[titles.length];
		for (int index=0; index<titles.length; index++) {
			mViewTitles[index] = titles[index];
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean isEmpty() {
		// Returns false even for a zero-length title array, where getCount returns 0.
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		// One view type, matching getItemViewType returning 0 for every position.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_clubs_stores_spinner_view_item, null);
			
			mViewHolder = new ViewHolder();

			mViewHolder.title = (TextView)v.findViewById(R.id.title);

			v.setTag(mViewHolder);			
		}
		else {
			mViewHolder = (ViewHolder)v.getTag();
		}

		String title = (String)getItem(position);
		mViewHolder.title.setText(title);
		
		return v;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Throws ArrayIndexOutOfBoundsException for positions outside 0 to getCount minus 1.
		return mViewTitles[position];
	}

	@Override
	public int getCount() {
		return mViewTitles.length;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.activity_clubs_stores_spinner_drop_down_view_item, null);
			
			mDropDownHolder = new DropDownHolder();

			mDropDownHolder.title = (TextView)v.findViewById(R.id.title);

			v.setTag(mDropDownHolder);			
		}
		else {
			// The cast assumes the recycled view was inflated by this method, whose tag is a
			// DropDownHolder rather than the ViewHolder used by getView.
			mDropDownHolder = (DropDownHolder)v.getTag();
		}
		
		String title = (String)getItem(position);
		mDropDownHolder.title.setText(title);
		
		return v;
	}
	
	/* This is the container view holder
	 */
	private static class DropDownHolder {
		TextView title;
	}
	
	/* This is the container view holder
	 */
	private static class ViewHolder {
		TextView title;
	}

}
