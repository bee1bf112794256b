package com.tormeza.xtreme411.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.PagingCareerAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.models.Career;

import java.util.List;

/**
 * Shows one career per page and lets the user swipe or use the arrows through the list that opened
 * it. Both the clicked career and the full list come in as intent extras.
 */
public class CareerActivity extends Activity {

	private static final String TAG = "CareerActivity";

	protected static final String EXTRA_CAREERS = "EXTRA_CAREERs";
	public static final String EXTRA_CAREER = "EXTRA_CAREER";

	private Career mCareer;
	private Career mCurrentCareer;
	private List<Career> mCareers;

	private ViewPager mPager;
	private PagingCareerAdapter mAdapter;
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

			switch (state) {

			case ViewPager.SCROLL_STATE_IDLE:
				// Analytics is sent only when a swipe settles, so one hit is sent per page the
				// user stops on, not one per frame of movement.
				sendAnalytics(mCurrentCareer);
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pagePosition) {

			// The pager position indexes straight into mCareers, so the adapter must page over
			// this same list in the same order.
			mCurrentCareer = mCareers.get(pagePosition);
			setTitle(mCurrentCareer.getName());
			setArrowsEnabled(pagePosition);
		}
	};

	private Tracker mTracker;

	private ImageView mLeftArrowImageView;
	private ImageView mRightArrowImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_career);

		// Get the tracker for Google Analytics
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// Grab the Career object from the intent (clicked item)
		mCareer = getIntent().getParcelableExtra(EXTRA_CAREER);
		mCurrentCareer = mCareer;

		// Grab the list of careers from the intent
		mCareers = getIntent().getParcelableArrayListExtra(EXTRA_CAREERS);

		// Arrows
		mLeftArrowImageView = (ImageView) findViewById(R.id.leftArrow);
		mRightArrowImageView = (ImageView) findViewById(R.id.rightArrow);

		// Setup the ViewPager
		mAdapter = new PagingCareerAdapter(mCareers, this);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// The listener is added before the jump below, so a jump to any page but the first also
		// updates the title and arrows.
		mPager.addOnPageChangeListener(mPageChangeListener);

		// Find the position of the current Career and set it the current page
		int counter = 0;
		for (Career career : mCareers) {
			// Careers are matched by id, not by object identity, because the parcelled extra and
			// the list entries are separate objects. A career missing from the list leaves the
			// pager on the first one.
			if (career.getId().equals(mCareer.getId())) {

				mPager.setCurrentItem(counter, false);
				break;
			}

			counter++;
		}

		// Set the title and the arrows on the current page
		mPageChangeListener.onPageSelected(mPager.getCurrentItem());
	}

	/*
	 * Send Google Analytics
	 */
	private void sendAnalytics(Career career) {

		// For a career named "Welder" with id 42 this gives "Career - Welder (42)".
		String screenName = "Career" + " - " + career.getName() + " (" + career.getId() + ")";

		Log.i(TAG, "Setting screen name: " + screenName);
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/*
	 * Analytics : onResume()
	 */
	@Override
	protected void onResume() {

		// On the first resume this reports the clicked career; later it reports the page last
		// shown.
		sendAnalytics(mCurrentCareer);
		super.onResume();
	}

	/*
	 * Menu
	 */
	private static final int ITEM_ID_CLUB = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// BUTTON: Store
		menu.add(Menu.NONE, ITEM_ID_CLUB, 1, "View Club/Store").setIcon(android.R.drawable.ic_menu_myplaces);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu Button Methods
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// See what item has been selected
		switch (item.getItemId()) {

		case ITEM_ID_CLUB: // Open the club/store
			Intent clubIntent = new Intent(this, ClubStoreActivity.class).putExtra("EXTRA_CLUB_STORE",
					mCurrentCareer.getClubAdultStore());
			startActivity(clubIntent);
			break;
		}

		// The item is handled above, and super still decides the return value.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With 3 careers, page 0 hides the left arrow, page 2 hides the right, and page 1 shows both.
	 * With one career both stay hidden.
	 */
	public void setArrowsEnabled(int pagePosition) {

		if (mCareers.size() > 1) {

			mLeftArrowImageView.setVisibility((pagePosition > 0) ? View.VISIBLE : View.GONE);
			mRightArrowImageView.setVisibility((pagePosition + 1 > 0 && pagePosition + 1 < mCareers.size()) ? View.VISIBLE
					: View.GONE);
		} else {

			mLeftArrowImageView.setVisibility(View.GONE);
			mRightArrowImageView.setVisibility(View.GONE);
		}
	}

	public void leftArrowClicked(View target) {

		// The left arrow is visible only when a previous page exists, so this stays at 0 or above.
		int pagePosition = mPager.getCurrentItem() - 1;
		mPager.setCurrentItem(pagePosition);
		mPageChangeListener.onPageSelected(pagePosition);
	}

	public void rightArrowClicked(View target) {

		// The right arrow is visible only when a next page exists, so this stays below
		// mCareers.size().
		int pagePosition = mPager.getCurrentItem() + 1;
		mPager.setCurrentItem(pagePosition);
		mPageChangeListener.onPageSelected(pagePosition);
	}
}
