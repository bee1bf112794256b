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
import com.tormeza.xtreme411.PagingDealAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.models.Deal;

import java.util.List;

/**
 * Shows the deals passed in the intent in a pager, starting at the deal passed as EXTRA_DEAL.
 */
public class DealActivity extends Activity {
    public static final String EXTRA_DEAL = "EXTRA_DEAL";
    protected static final String EXTRA_DEALS = "EXTRA_DEALS";
	private static final int ITEM_ID_CLUB = 1;
    public static final int REGISTER_ACCT_LOGIN_REQUEST = 1;
    private static final String TAG = "DealActivity";

    // For tracking screen views
    private Tracker mTracker;
	
    private ImageView mLeftArrowImageView;
    private ImageView mRightArrowImageView;
	private Deal mDeal;
    private List<Deal> mDeals;
	private ViewPager mPager;
	private PagingDealAdapter mAdapter;
    private Deal mCurrentDeal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mDeal = getIntent().getParcelableExtra(EXTRA_DEAL);
        // This is set before any page event so that analytics and the menu have a deal from the
        // start.
        mCurrentDeal = mDeal;

        mDeals = getIntent().getParcelableArrayListExtra(EXTRA_DEALS);

        mLeftArrowImageView = (ImageView)findViewById(R.id.leftArrow);
        mRightArrowImageView = (ImageView)findViewById(R.id.rightArrow);

        mAdapter = new PagingDealAdapter( mDeals, this );
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter( mAdapter );
        mPager.addOnPageChangeListener(mPageChangeListener);

        // Deals are matched by id, and the first match wins. The pager is moved only on a match,
        // and stays on the first deal when none matches.
        int startIndex = 0;
        for(Deal d : mDeals) {
            if(d.getId().equals(mDeal.getId())) {
                mPager.setCurrentItem(startIndex, false);
                break;
            }
            startIndex++;
        }
        // Make sure arrows are set appropriately
        mPageChangeListener.onPageSelected(mPager.getCurrentItem());

        // Send user to login screen if they are not logged in yet...
        if(MainActivity.GetRewardsNumber(this).equalsIgnoreCase("NOT FOUND")){
            Intent i = new Intent(this, RegisterCustomerActivity.class);
            startActivityForResult(i, REGISTER_ACCT_LOGIN_REQUEST);
        }

	}

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        // This method will be invoked when the current page is scrolled
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Do nothing for now
        }

        // This method will be invoked when a new page becomes selected.
        @Override
        public void onPageSelected(int position) {
            // grab the deal
            mCurrentDeal = mDeals.get(position);
            // change the title
            setTitle( mCurrentDeal.getName() );
            // set the arrow visibility
            setArrowsEnabled(position);
        }

        // Called when the scroll state changes:
        // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
        @Override
        public void onPageScrollStateChanged(int state) {
            switch(state){
                // 0 is SCROLL_STATE_IDLE, so one screen view is sent each time a swipe settles,
                // not for every scroll frame.
                case 0:
                    sendAnalytics(mCurrentDeal);
                    break;
            }
        }
    };

    public Deal getCurrentDeal() {
        return mCurrentDeal;
    }

    @Override
    protected void onResume() {
        // This sends a screen view on every return to this screen, including coming back from the
        // registration screen.
        sendAnalytics(mCurrentDeal);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + resultCode);
        if(requestCode == REGISTER_ACCT_LOGIN_REQUEST){
            // Cancelling registration closes the deals screen too. Any other result keeps it open.
            if(resultCode == RESULT_CANCELED)finish();
        }
    }


    private void sendAnalytics(Deal deal){
        // Screen views are sent only once a rewards number is stored. The check ignores case.
        if(!MainActivity.GetRewardsNumber(this).equalsIgnoreCase("NOT FOUND")){
            String screenName = deal.getAnalyticsScreenName();
            Log.i(TAG, "Setting screen name: " + screenName);
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuView = menu.add(
				Menu.NONE, ITEM_ID_CLUB, 1, "View Club/Store");
		menuView.setIcon(android.R.drawable.ic_menu_myplaces);
		
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return(super.onPrepareOptionsMenu(menu));
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ITEM_ID_CLUB:
				// This opens the store of the deal now shown, not the one the screen started with.
				startActivity(new Intent(this, ClubStoreActivity.class)
				.putExtra("EXTRA_CLUB_STORE", mCurrentDeal.getClubAdultStore())
				);
				break;
		}
	
		return(super.onOptionsItemSelected(item));
	}

    public void setArrowsEnabled(int pagePosition){
        if(mDeals.size() > 1){
            mLeftArrowImageView.setVisibility((pagePosition > 0) ? View.VISIBLE : View.GONE);
            // For a valid position, pagePosition+1 > 0 always holds, so the right arrow hides only
            // on the last page. For example, with 3 deals, position 2 hides it.
            mRightArrowImageView.setVisibility((pagePosition+1 > 0 && pagePosition+1 < mDeals.size()) ? View.VISIBLE : View.GONE);
        }else{
            mLeftArrowImageView.setVisibility(View.GONE);
            mRightArrowImageView.setVisibility(View.GONE);
        }
    }

    public void leftArrowClicked(View v){
        // setArrowsEnabled hides the arrows at the ends, so a click moves to a page inside the
        // list.
        int i = mPager.getCurrentItem()-1;
        mPager.setCurrentItem(i);
        // Calling the listener directly keeps the title and arrows in step with the new page.
        mPageChangeListener.onPageSelected(i);
    }

    public void rightArrowClicked(View v){
        int i = mPager.getCurrentItem()+1;
        mPager.setCurrentItem(i);
        mPageChangeListener.onPageSelected(i);
    }
}
