/*
 * Binds a list of deal redemptions to ListView rows, each showing the redeemed deal's icon, name,
 * interval text and store name, plus the day of the redemption. setDeals swaps the backing list
 * without notifying the view, so callers must call notifyDataSetChanged themselves. When a deal's
 * icon is not ready, getView shows a blank image and passes the row's holder and this adapter to
 * the deal's loader. The holder's imageLoaded callback then asks the adapter to redraw, and the
 * next getView reads the deal's icon again.
 */
package com.tormeza.xtreme411;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeza.xtreme411.models.Deal;
import com.tormeza.xtreme411.models.DealRedemption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DealRedemptionsListAdapter extends BaseAdapter
{
    private List<DealRedemption>    mDeals = new ArrayList<DealRedemption>(0);
    private DealsViewHolder  mHolder;
    private Context mContext;
    private Location mLocation = null;

    public DealRedemptionsListAdapter(Context context)
    {
        mContext = context;
    }

    public List<DealRedemption> getDeals()
    {
        return mDeals;
    }

    public void setDeals(List<DealRedemption> deals)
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
        // Uses the redemption's own id, not its position, as the row id.
        return Long.valueOf(getDeals().get(position).getId());
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        // Uses the same row layout as the deals list; the holder kept in the tag saves the five
        // findViewById lookups when a row is reused.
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

        DealRedemption dealRedemption = (DealRedemption)getItem(position);
        // Icon, name, interval and store all come from the deal wrapped by the redemption; only
        // the redeemed day comes from the redemption itself.
        Deal deal = dealRedemption.getDeal();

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
        // getCellIntervalDate can throw ParseException; the field is then blanked so a recycled
        // row does not show another deal's interval.
        try
        {
            mHolder.interval.setText(deal.getCellIntervalDate());
        }
        catch (ParseException e)
        {
            mHolder.interval.setText("");
        }

        // Bind the dateCreated
        try {
            // Logs the raw creation text under the first 23 characters of the class name.
            Log.d("DealRedemptionsListAdapter".substring(0, 23), dealRedemption.getDateCreated());
            // Single-letter fields parse any number of digits, so both zero-padded and unpadded
            // year-month-day hour:minute:second values are accepted; parsing uses the default
            // locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("y-M-d H:m:s");

            Date dateRedeemed = formatter.parse(dealRedemption.getDateCreated());
            // Produces abbreviated weekday, abbreviated month and day of month, so the field reads
            // "Redeemed " followed by that short day text.
            String day = DateFormat.format("E MMM d", dateRedeemed).toString();
            // The field named distance is reused here to show the redemption day; this adapter
            // never computes a distance.
            mHolder.distance.setText("Redeemed " + day);

        } catch (ParseException e)
        {
            // Blanked like the interval, so a recycled row does not keep another redemption's day.
            mHolder.distance.setText("");
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Receives the loader's callback for a row; it ignores the URL and bitmap and only asks the
     * adapter to redraw, so getView runs again and re-reads the deal's icon.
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
