/*
 * Supplies a ListView with a fixed, built-in list of regions, each shown as a row with its name
 * and abbreviation. The constructor fills mStates and then points mFilteredStates at it. Every
 * BaseAdapter query (count, item, id, row view) reads mFilteredStates, so filtering works by
 * handing a different list to setFilteredStates. None of the setters notifies the view, so a
 * caller that changes either list must call notifyDataSetChanged afterwards for the rows to
 * update.
 */
package com.tormeza.xtreme411;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormeza.xtreme411.models.ClubsStoresState;

import java.util.ArrayList;
import java.util.List;

public class ClubsStoresStateListAdapter extends BaseAdapter
{
    private List<ClubsStoresState> 	    mStates = new ArrayList<ClubsStoresState>(0);
    /**
     * The list that is actually displayed; after initStateList it is the same object as mStates,
     * not a copy.
     */
    private List<ClubsStoresState> 	    mFilteredStates = new ArrayList<ClubsStoresState>(0);

    /**
     * Shared across getView calls; each call reassigns it before reading it, so it only ever holds
     * the holder of the row being bound.
     */
    private ClubsStoresStateViewHolder  mHolder;
    private Context 					mContext;

    public ClubsStoresStateListAdapter(Context context)
    {
        mContext = context;

        // Entries are added in alphabetical order of name, 53 in all, including the District of
        // Columbia, Guam and the Virgin Islands; rows appear in this order because nothing sorts
        // them.
        mStates.add(new ClubsStoresState("Alabama", "AL"));
        mStates.add(new ClubsStoresState("Alaska", "AK"));
        mStates.add(new ClubsStoresState("Arizona", "AZ"));
        mStates.add(new ClubsStoresState("Arkansas", "AR"));
        mStates.add(new ClubsStoresState("California", "CA"));
        mStates.add(new ClubsStoresState("Colorado", "CO"));
        mStates.add(new ClubsStoresState("Connecticut", "CT"));
        mStates.add(new ClubsStoresState("Delaware", "DE"));
        mStates.add(new ClubsStoresState("District of Columbia", "DC"));
        mStates.add(new ClubsStoresState("Florida", "FL"));
        mStates.add(new ClubsStoresState("Georgia", "GA"));
        mStates.add(new ClubsStoresState("Guam", "GU"));
        mStates.add(new ClubsStoresState("Hawaii", "HI"));
        mStates.add(new ClubsStoresState("Idaho", "ID"));
        mStates.add(new ClubsStoresState("Illinois", "IL"));
        mStates.add(new ClubsStoresState("Indiana", "IN"));
        mStates.add(new ClubsStoresState("Iowa", "IA"));
        mStates.add(new ClubsStoresState("Kansas", "KS"));
        mStates.add(new ClubsStoresState("Kentucky", "KY"));
        mStates.add(new ClubsStoresState("Louisiana", "LA"));
        mStates.add(new ClubsStoresState("Maine", "ME"));
        mStates.add(new ClubsStoresState("Maryland", "MD"));
        mStates.add(new ClubsStoresState("Massachusetts", "MA"));
        mStates.add(new ClubsStoresState("Michigan", "MI"));
        mStates.add(new ClubsStoresState("Minnesota", "MN"));
        mStates.add(new ClubsStoresState("Mississippi", "MS"));
        mStates.add(new ClubsStoresState("Missouri", "MO"));
        mStates.add(new ClubsStoresState("Montana", "MT"));
        mStates.add(new ClubsStoresState("Nebraska", "NE"));
        mStates.add(new ClubsStoresState("Nevada", "NV"));
        mStates.add(new ClubsStoresState("New Hampshire", "NH"));
        mStates.add(new ClubsStoresState("New Jersey", "NJ"));
        mStates.add(new ClubsStoresState("New Mexico", "NM"));
        mStates.add(new ClubsStoresState("New York", "NY"));
        mStates.add(new ClubsStoresState("North Carolina", "NC"));
        mStates.add(new ClubsStoresState("North Dakota", "ND"));
        mStates.add(new ClubsStoresState("Ohio", "OH"));
        mStates.add(new ClubsStoresState("Oklahoma", "OK"));
        mStates.add(new ClubsStoresState("Oregon", "OR"));
        mStates.add(new ClubsStoresState("Pennsylvania", "PA"));
        mStates.add(new ClubsStoresState("Rhode Island", "RI"));
        mStates.add(new ClubsStoresState("South Carolina", "SC"));
        mStates.add(new ClubsStoresState("South Dakota", "SD"));
        mStates.add(new ClubsStoresState("Tennessee", "TN"));
        mStates.add(new ClubsStoresState("Texas", "TX"));
        mStates.add(new ClubsStoresState("Utah", "UT"));
        mStates.add(new ClubsStoresState("Vermont", "VT"));
        mStates.add(new ClubsStoresState("Virgin Islands", "VI"));
        mStates.add(new ClubsStoresState("Virginia", "VA"));
        mStates.add(new ClubsStoresState("Washington", "WA"));
        mStates.add(new ClubsStoresState("West Virginia", "WV"));
        mStates.add(new ClubsStoresState("Wisconsin", "WI"));
        mStates.add(new ClubsStoresState("Wyoming", "WY"));

        // Must run after the list is filled so the adapter starts out showing every entry.
        initStateList();
    }

    public void initStateList()
    {
        // Shares the list object rather than copying it, so adding or removing items through
        // getFilteredStates also changes mStates; pass a new list to setFilteredStates to filter
        // without touching the full list.
        setFilteredStates(getStates());
    }

    public List<ClubsStoresState> getFilteredStates() {
        return mFilteredStates;
    }

    public void setFilteredStates(List<ClubsStoresState> filteredStates) {
        this.mFilteredStates = filteredStates;
    }

    public List<ClubsStoresState> getStates() {
        return mStates;
    }

    /**
     * Leaves mFilteredStates alone, so the rows keep showing the old list until initStateList or
     * setFilteredStates is called.
     */
    public void setStates(List<ClubsStoresState> states) {
        this.mStates = states;
    }

    @Override
    public int getCount()
    {
        return getFilteredStates().size();
    }

    @Override
    public Object getItem(int position)
    {
        return getFilteredStates().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions in the filtered list, so the same region gets a different id whenever
        // the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        // A null view means there is no recycled row: inflate one and keep its two TextViews in a
        // holder stored as the view's tag, so reused rows skip findViewById.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_clubs_stores_state_list_item, null);

            mHolder = new ClubsStoresStateViewHolder();
            mHolder.name = (TextView) v.findViewById(R.id.name);
            mHolder.abbreviation = (TextView) v.findViewById(R.id.abbreviation);

            v.setTag(mHolder);
        }
        else
        {
            mHolder = (ClubsStoresStateViewHolder) v.getTag();
        }

        // Both texts are set on every call, so a recycled row never keeps the previous region's
        // name or abbreviation.
        ClubsStoresState clubsStoresState = (ClubsStoresState) getItem(position);

        mHolder.name.setText(clubsStoresState.getName());
        mHolder.abbreviation.setText(clubsStoresState.getAbbreviation());

        return v;
    }

    /**
     * Caches the looked-up TextViews of one row; being static, it holds no reference to the
     * adapter.
     */
    private static class ClubsStoresStateViewHolder
    {
        TextView name;
        TextView abbreviation;
    }
}
