/*
 * Shows events as swipeable pages, each inflated with a picture and a text of details, address and
 * phone. The constructor records the display's pixel size for getResizedBitmapDrawable. That
 * method scales each picture to the screen width or to three quarters of the screen height. A
 * picture not yet in memory is scaled and shown later, from the image loader callback. The
 * inflated page is itself the key object returned to the ViewPager, so isViewFromObject compares
 * by identity and destroyItem removes that same view.
 */
package com.tormeza.xtreme411;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormeza.xtreme411.models.Event;

import java.util.List;

public class PagingEventAdapter extends PagerAdapter {
	private List<Event> events;

	/**
	 * Read once in the constructor from the default display, in pixels.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	private Context mContext;

	public PagingEventAdapter(List<Event> events, Context context) {
		this.events = events;

		mContext = context;

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int dw = display.getWidth();
		@SuppressWarnings("deprecation")
		int dh = display.getHeight();

		mScreenWidth = dw;
		mScreenHeight = dh;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		((ViewPager) container).removeView((LinearLayout) view);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
	}

	@Override
	public int getCount() {
		return events.size();
	}

	/**
	 * Only sets bounds; the caller reads their size to build the scaled bitmap. The side further
	 * from its target is fitted, keeping the aspect ratio. With a 1080x1920 screen the target is
	 * 1080x1440. A 540x1600 image gives dif 540 - 160 = 380 > 0, so scale is 1080/540 = 2 and the
	 * bounds are 1080x3200, taller than the target.
	 */
	private BitmapDrawable getResizedBitmapDrawable(Resources resources, Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);

		final int screenWidth = mScreenWidth;
		final int screenHeight = (int)(mScreenHeight * .75);

		int wi = drawable.getIntrinsicWidth();
		int hi = drawable.getIntrinsicHeight();
		int dif = Math.abs(wi - screenWidth) - Math.abs(hi - screenHeight);

		float scaleWidth = 1.0f;
		float scaleHeight = 1.0f;
		float scale = 1.0f;

		if (dif > 0) {
			// width is further off than height...scale to the target width
			scaleWidth = (float) screenWidth / wi;
			scale = scaleWidth;
		} else {
			// height is further off than width...scale to the target height
			scaleHeight = (float) screenHeight / hi;
			scale = scaleHeight;
		}

		wi = (int) (wi * scale);
		hi = (int) (hi * scale);

		Rect bounds = new Rect(0, 0, wi, hi);
		drawable.setBounds(bounds);

		return drawable;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = null;
		LinearLayout layout = null;
		TextView text = null;

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) inflater.inflate(R.layout.event_item_page, null);
		final ImageView image = (ImageView) layout.findViewById(R.id.image);
		text = (TextView) layout.findViewById(R.id.text);

		// The list is read directly, so position must stay below getCount().
		Event e = events.get(position);

		Bitmap bitmap = e.getMainImage().get();

		// A null means the picture is not in memory. The page is returned without it, and the
		// listener sets it when loading completes.
		if (bitmap == null) {
			e.loadMainImage(new ImageLoaderListener() {
				@Override
				public void imageLoaded(String imageUrl, Bitmap bitmap, BaseAdapter adapter) {
					BitmapDrawable drawable = getResizedBitmapDrawable(mContext.getResources(), bitmap);
					image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, drawable.getBounds().width(), drawable.getBounds().height(), true));
				}
			}, null);
		} else {
			BitmapDrawable drawable = getResizedBitmapDrawable(mContext.getResources(), bitmap);
			image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, drawable.getBounds().width(), drawable.getBounds().height(), true));
		}

		// Builds three lines: details, then street, city and state separated by spaces, then
		// phone, for example "Details\nStreet City State\nPhone". Any null field prints as "null".
		text.setText(String.format("%s\n%s %s %s\n%s", e.getDetails(), e.getStreet(),
				e.getCity(), e.getState(), e.getPhone()));

		((ViewPager) container).addView(layout, 0);
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((LinearLayout) object);
	}

	@Override
	public void restoreState(Parcelable p, ClassLoader c) {
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so restoreState has no adapter state to rebuild.
		return null;
	}

	@Override
	public void startUpdate(View view) {
	}
}
