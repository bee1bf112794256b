/*
 * Feeds a Spinner a fixed list of title strings, using one layout for the closed spinner and
 * another for its drop-down rows. The titles are copied once at construction and never change
 * afterwards. Observer registration therefore does nothing, and the adapter reports a single view
 * type with no stable ids.
 */
package com.tormeza.xtreme411;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class DealsSpinnerAdapter implements SpinnerAdapter
{
    private String[]             	mViewTitles;
    private DropDownHolder          mDropDownHolder;
    private ViewHolder          	mViewHolder;
    private Context                 mContext;

    public DealsSpinnerAdapter(Context context, String[] viewTitles)
    {
        mContext = context;

        // Copies element by element, so later changes to the caller's array do not alter the
        // titles shown.
        mViewTitles = new String[viewTitles.length];

        for (int i = 0; i < viewTitles.length; i++)
        {
            mViewTitles[i] = viewTitles[i];
        }
    }

    /**
     * Observers are never stored, so no change notice ever reaches the Spinner; the fixed title
     * copy gives nothing to announce.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {

    }

    @Override
    public int getCount()
    {
        return mViewTitles.length;
    }

    @Override
    public Object getItem(int position)
    {
        return mViewTitles[position];
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, matching hasStableIds returning false.
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        // Builds the view shown in the closed spinner; the holder on the tag lets a reused view
        // skip findViewById.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_deals_spinner_view_item, null);

            mViewHolder = new ViewHolder();
            mViewHolder.title = (TextView) v.findViewById(R.id.title);

            v.setTag(mViewHolder);
        }
        else
        {
            mViewHolder = (ViewHolder) v.getTag();
        }

        String title = (String)getItem(position);

        mViewHolder.title.setText(title);

        return v;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public View getDropDownView(int position, View v, ViewGroup parent)
    {
        // Uses a separate layout and holder type from getView, so selected-item views and
        // drop-down rows are recycled and bound independently.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_deals_spinner_drop_down_view_item, null);

            mDropDownHolder = new DropDownHolder();
            mDropDownHolder.title = (TextView) v.findViewById(R.id.title);

            v.setTag(mDropDownHolder);
        }
        else
        {
            mDropDownHolder = (DropDownHolder) v.getTag();
        }

        String title = (String) getItem(position);

        mDropDownHolder.title.setText(title);

        return v;
    }

    private static class DropDownHolder
    {
        TextView title;
    }

    private static class ViewHolder
    {
        TextView title;
    }
}
