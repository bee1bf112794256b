/*
 * Binds a list of deals to ListView rows showing each deal's icon, name, interval text and store
 * name, plus the distance from a caller-supplied location to the deal's store. setLocation redraws
 * the rows so distances refresh at once, while setDeals only swaps the list and leaves notifying
 * to the caller. An icon that is not ready is shown blank and requested through the deal with the
 * row's holder. The holder's callback then redraws the adapter so the row is bound again.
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

import com.tormeza.xtreme411.models.Deal;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DealsListAdapter extends BaseAdapter
{
    private List<Deal>      mDeals = new ArrayList<Deal>(0);
    private DealsViewHolder mHolder;
    private Context         mContext;
    /**
     * Null until setLocation is called; while it is null, every row's distance text is empty.
     */
    private Location        mLocation = null;

    public DealsListAdapter(Context context)
    {
        mContext = context;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        this.mLocation = location;

        // Rebinds the visible rows so their distance text reflects the new location.
        notifyDataSetChanged();
    }

    public List<Deal> getDeals()
    {
        return mDeals;
    }

    public void setDeals(List<Deal> deals)
    {
        this.mDeals = deals;
    }

    @Override
    public int getCount()
    {
        return getDeals().size();
    }

    @Override
    public Object getItem(int position)
    {
        return getDeals().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are the deals' own ids, so they stay with a deal when the list order changes.
        return Long.valueOf(getDeals().get(position).getId());
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        // On first use a row is inflated and its five views are cached in a holder on the tag;
        // later reuse reads the holder back instead.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_deals_list_item, null);

            mHolder = new DealsViewHolder();

            mHolder.imageView = (ImageView)v.findViewById(R.id.imageView);
            mHolder.title = (TextView)v.findViewById(R.id.title);
            mHolder.interval = (TextView)v.findViewById(R.id.interval);
            mHolder.clubStore = (TextView)v.findViewById(R.id.clubStore);
            mHolder.distance = (TextView)v.findViewById(R.id.distance);

            v.setTag(mHolder);
        }
        else
        {
            mHolder = (DealsViewHolder) v.getTag();
        }

        Deal deal = (Deal)getItem(position);

        // Determine if the image is a placeholder and need to download the actual image
        if (deal.getLogoResizedUrl() != null)
        {
            // Find the image for this object
            Bitmap image = deal.getIconImage().get();

            // If the image is found set it on the view, otherwise download the real image
            if (image != null)
            {
                mHolder.imageView.setImageBitmap(image);
            }
            else
            {
                // no image found for this deal - show the placeholder
                mHolder.imageView.setImageBitmap(null);

                // Schedule the image to be downloaded async
                deal.loadIconImage(mHolder, this);
            }
        }
        else
        {
            // The deal did not have an associated image - show the placeholder
            mHolder.imageView.setImageBitmap(null);
        }

        mHolder.title.setText(deal.getName());
        mHolder.clubStore.setText(deal.getClubAdultStore().getName());
        try
        {
            // getCellIntervalDate can throw ParseException; blanking the field stops a recycled
            // row from keeping another deal's interval.
            mHolder.interval.setText(deal.getCellIntervalDate());
        }
        catch (ParseException e)
        {
            mHolder.interval.setText("");
        }

        if (getLocation() != null)
        {
            float[] distances = new float[3];
            // The store's coordinates are the start point and the device location is the end;
            // distanceBetween writes metres into distances[0] and bearings into the other two
            // slots, which are not read.
            Location.distanceBetween(Double.valueOf(deal.getClubAdultStore().getLatitude()),Double.valueOf(deal.getClubAdultStore().getLongitude()), getLocation().getLatitude(), getLocation().getLongitude(), distances);
            float distance = distances[0];

            // Metres to miles
            mHolder.distance.setText(String.format("%.1f miles away", distance / 1609.344F));
        }
        else
        {
            // Cleared so a recycled row does not keep a distance worked out for a different deal.
            mHolder.distance.setText("");
        }

        return v;
    }

    /**
     * The row holder doubles as the image callback: whatever bitmap arrives, it only calls
     * notifyDataSetChanged, so every visible row is rebound.
     */
    private static class DealsViewHolder implements ImageLoaderListener
    {
        ImageView imageView;
        TextView title;
        TextView distance;
        TextView interval;
        TextView clubStore;

        @Override
        public void imageLoaded(String imageUrl, Bitmap bitmap, BaseAdapter adapter)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
