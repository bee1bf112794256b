/*
 * Binds a list of events to ListView rows showing each event's icon, name, interval text and store
 * name, plus the distance from a caller-supplied location to the event itself. setLocation and
 * setEvents only replace fields, so callers must call notifyDataSetChanged to see the change. An
 * icon that is not ready is shown blank and requested through the event with the row's holder. The
 * holder's callback then redraws the adapter so getView reads the icon again.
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

import com.tormeza.xtreme411.models.Event;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class EventsListAdapter extends BaseAdapter
{
    private List<Event>     mEvents = new ArrayList<Event>(0);
    private EventsViewHolder mHolder;
    private Context         mContext;
    /**
     * Null until setLocation is called; while it is null, rows show no distance.
     */
    private Location        mLocation = null;

    public EventsListAdapter(Context context)
    {
        mContext = context;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        // Does not notify the view, so rows already on screen keep their old distance text until
        // they are bound again.
        this.mLocation = location;
    }

    public List<Event> getEvents()
    {
        return mEvents;
    }

    public void setEvents(List<Event> eventList)
    {
        this.mEvents = eventList;
    }

    @Override
    public int getCount()
    {
        return getEvents().size();
    }

    @Override
    public Object getItem(int position)
    {
        return getEvents().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids come from the event ids rather than positions.
        return Long.valueOf(getEvents().get(position).getId());
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        // A fresh row is inflated and its five views are cached in a holder on the tag; reused
        // rows take the holder back from the tag.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_events_list_item, null);

            mHolder = new EventsViewHolder();

            mHolder.imageView = (ImageView)v.findViewById(R.id.imageView);
            mHolder.title = (TextView)v.findViewById(R.id.title);
            mHolder.interval = (TextView)v.findViewById(R.id.interval);
            mHolder.clubStore = (TextView)v.findViewById(R.id.clubStore);
            mHolder.distance = (TextView)v.findViewById(R.id.distance);

            v.setTag(mHolder);
        }
        else
        {
            mHolder = (EventsViewHolder) v.getTag();
        }

        Event event = (Event)getItem(position);

        // Determine if the image is a placeholder and need to download the actual image
        if (event.getLogoResizedUrl() != null)
        {
            // Find the image for this object
            Bitmap image = event.getIconImage().get();

            // If the image is found set it on the view, otherwise download the real image
            if (image != null)
            {
                mHolder.imageView.setImageBitmap(image);
            }
            else
            {
                // no image found for this event - show the placeholder
                mHolder.imageView.setImageBitmap(null);

                // Schedule the image to be downloaded async
                event.loadIconImage(mHolder,this);
            }
        }
        else
        {
            // The event did not have an associated image - show the placeholder
            mHolder.imageView.setImageBitmap(null);
        }

        mHolder.title.setText(event.getName());
        try
        {
            // getCellIntervalDate can throw ParseException; the field is then blanked so a
            // recycled row does not keep an older interval.
            mHolder.interval.setText(event.getCellIntervalDate());
        }
        catch (ParseException e)
        {
            mHolder.interval.setText("");
        }
        mHolder.clubStore.setText(event.getClubAdultStore().getName());

        if (getLocation() != null)
        {
            float[] distances = new float[3];
            // Measures from the event's own coordinates, not its store's, to the device location;
            // distances[0] receives metres and the two bearing slots are not read.
            Location.distanceBetween(Double.valueOf(event.getLatitude()),Double.valueOf(event.getLongitude()), getLocation().getLatitude(), getLocation().getLongitude(), distances);
            float distance = distances[0];

            // Metres to miles
            mHolder.distance.setText(String.format("%.1f miles away", distance / 1609.344F));
        }
        else
        {
            // Cleared so a recycled row does not show a distance computed for another event.
            mHolder.distance.setText("");
        }

        return v;
    }

    /**
     * Serves as the image callback for its row; it ignores the URL and bitmap and only calls
     * notifyDataSetChanged, so the adapter rebinds its rows.
     */
    private static class EventsViewHolder implements ImageLoaderListener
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
