/*
 * Shows deals as swipeable pages, each with a scaled picture, details text and a redeem button.
 * getResizedBitmapDrawable fits each picture to the display width or to three quarters of the
 * display height, either at once or from the image loader callback. The button asks the activity
 * for its current deal and confirms in a dialog. It then posts a redeemDeal form to the site's
 * REST URL through OkHttp. OkHttp's enqueue callbacks run off the main thread, so every toast and
 * the final notifyDataSetChanged are posted to a Handler on the main looper.
 */
package com.tormeza.xtreme411;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormeza.xtreme411.activities.DealActivity;
import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Deal;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PagingDealAdapter extends PagerAdapter {
	private List<Deal> deals;

	private int mScreenWidth;
	private int mScreenHeight;

	private Context mContext;
	/**
	 * Same object as mContext, kept with its DealActivity type so the button can call
	 * getCurrentDeal and getApplication.
	 */
	private DealActivity mDealActivity;

	public PagingDealAdapter(List<Deal> deals, DealActivity context) {
		this.deals = deals;

		mContext = context;
		mDealActivity = context;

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
		return deals.size();
	}

	/**
	 * Only sets bounds; the caller scales the bitmap to them. With a 720x1280 screen the target is
	 * 720x960. A 1000x480 image gives dif 280 - 480 = -200, so scale is 960/480 = 2 and the bounds
	 * are 2000x960. A 360x1000 image gives dif 360 - 40 = 320 > 0, so scale is 720/360 = 2 and the
	 * bounds are 720x2000.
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
		layout = (LinearLayout) inflater.inflate(R.layout.deal_item_page, null);
		text = (TextView) layout.findViewById(R.id.text);
		final ImageView image = (ImageView) layout.findViewById(R.id.image);
		Button button = (Button) layout.findViewById(R.id.button);

		final Deal d = deals.get(position);

		// Get deal main image.  If not in memory cache, fetch from url.
		Bitmap bitmap = d.getMainImage().get();
		// When the picture is missing, the page is added without it and the listener fills the
		// captured image view after loading.
		if (bitmap == null) {
			d.loadMainImage(new ImageLoaderListener() {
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

		// Set deal details text
		text.setText(d.getDetails() != null ? d.getDetails() : "");

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The deal comes from the activity's current selection, not from this page's d, so
				// which page's button was pressed does not pick the deal. A null result makes the
				// click do nothing.
				final Deal deal = mDealActivity.getCurrentDeal();

				if (deal != null) {
					// The dialog is built on mContext, which is the DealActivity passed to the
					// constructor, as an AlertDialog needs an activity context to show.
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle("Confirm Redemption - " + deal.getName());
					dialog.setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Form fields sent are method=redeemDeal, the customer id and rewards
							// number read through MainActivity, and the deal id.
							FormBody.Builder requestBodyBuilder = new FormBody.Builder();
							requestBodyBuilder.add("method", "redeemDeal");
							requestBodyBuilder.add("customerId", MainActivity.GetCustomerId(mContext));
							requestBodyBuilder.add("rewardsNumber", MainActivity.GetRewardsNumber(mContext));
							requestBodyBuilder.add("dealId", deal.getId());
							RequestBody requestBody = requestBodyBuilder.build();

							// A new client is built for each confirmed redemption.
							OkHttpClient httpClient = new OkHttpClient();

							Request request = new Request.Builder()
									.url(Constants.WebsiteRestUrl())
									.post(requestBody)
									.build();

							// enqueue runs the request asynchronously, and neither callback
							// touches views directly.
							httpClient.newCall(request).enqueue(new Callback() {
								@Override
								public void onFailure(Call call, IOException e) {
									// Toasts must appear on the main thread, so the message is
									// posted to a Handler bound to the main looper.
									Handler handler = new Handler(mContext.getMainLooper());
									Runnable toastMessage = new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, "Unable to redeem deal", Toast.LENGTH_LONG).show();
										}
									};
									handler.post(toastMessage);
								}

								@Override
								public void onResponse(Call call, Response response) throws IOException {
									// isSuccessful is false outside 200-299, and such a status
									// gets the same toast as a network failure.
									if (!response.isSuccessful()) {
										Handler handler = new Handler(mContext.getMainLooper());
										Runnable toastMessage = new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, "Unable to redeem deal", Toast.LENGTH_LONG).show();
											}
										};
										handler.post(toastMessage);
									} else {
										// The analytics label joins store name and id with deal
										// name and id, for example "Store (3) - Deal (7)".
										AnalyticsApplication app = (AnalyticsApplication) mDealActivity.getApplication();
										Tracker tracker = app.getDefaultTracker();
										tracker.send(new HitBuilders.EventBuilder()
												.setCategory("Deals")
												.setAction("Redeem")
												.setLabel(deal.getClubAdultStore().getName() + " (" + deal.getClubAdultStoreId() + ") - " +
														deal.getName() + " (" + deal.getId() + ")")
												.build());

										Handler handler = new Handler(mContext.getMainLooper());
										Runnable toastMessage = new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, "Deal was redeemed", Toast.LENGTH_LONG).show();
												// Runs on the main thread after a successful
												// redemption, so the pager can re-query its pages.
												PagingDealAdapter.this.notifyDataSetChanged();
											}
										};
										handler.post(toastMessage);
									}

									// Closes the body after either branch so OkHttp can release
									// the connection.
									response.body().close();
								}
							});
						}
					});
					// The empty listener still closes the dialog, since AlertDialog buttons
					// dismiss it by default.
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
			}
		});

		((ViewPager) container).addView(layout, 0);
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page layout itself is the key object returned by instantiateItem, so identity
		// decides the match.
		return view == ((LinearLayout) object);
	}
}
