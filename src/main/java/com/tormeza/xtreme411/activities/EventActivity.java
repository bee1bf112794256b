/*
 * Shows one event from a list in a swipeable pager, with arrows to step to neighbouring events and
 * an options menu to favorite the event, open its club screen or view its photos. onCreate reads
 * the chosen event and the whole list from the intent, moves the pager to the matching page, then
 * calls the page-change listener directly so the title, arrows and current event agree with that
 * page. mCurrentEvent is the shared state: the listener replaces it on every selection, and the
 * menu handlers, arrow handlers and analytics all act on it. A screen view is sent on each resume
 * and each time a swipe settles.
 */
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
import com.tormeza.xtreme411.PagingEventAdapter;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Event;
import com.tormeza.xtreme411.models.EventImage;

import java.util.ArrayList;
import java.util.List;

public class EventActivity extends Activity {
    private static final String TAG = EventActivity.class.getSimpleName();

    /**
     * Picks the starting page, which is found by comparing its id against the events passed under
     * EXTRA_EVENTS.
     */
    public static final String EXTRA_EVENT = "EXTRA_EVENT";
    protected static final String EXTRA_EVENTS = "EXTRA_EVENTS";
    /**
     * Menu item ids, matched in onOptionsItemSelected and looked up again in onPrepareOptionsMenu.
     */
    private static final int ITEM_ID_FAVORITE = 1;
    private static final int ITEM_ID_PHOTOS = 3;
    private static final int ITEM_ID_CLUB = 2;

    private Event mEvent;
    private PagingEventAdapter mAdapter;
    private ViewPager mPager;
    private List<Event> mEvents;
    private Event mCurrentEvent;
    private Tracker mTracker;
    private ImageView mLeftArrowImageView;
    private ImageView mRightArrowImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // mEvent stays the event the screen was opened with, while mCurrentEvent starts equal to
        // it and then follows the pager.
        mEvent = getIntent().getParcelableExtra(EXTRA_EVENT);
        mCurrentEvent = mEvent;

        // The list is iterated and handed to the adapter without a null check, so callers must
        // always supply it.
        mEvents = getIntent().getParcelableArrayListExtra(EXTRA_EVENTS);

        mLeftArrowImageView = (ImageView)findViewById(R.id.leftArrow);
        mRightArrowImageView = (ImageView)findViewById(R.id.rightArrow);

        mAdapter = new PagingEventAdapter(mEvents, this);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(mPageChangeListener);

        int i = 0;
        // Finds the index of the event with the same id. Passing false to setCurrentItem jumps
        // there without animation. An event missing from the list leaves the first one current.
        for (Event e : mEvents) {
            if (e.getId().equals(mEvent.getId())) {
                mPager.setCurrentItem(i, false);
                break;
            }

            i++;
        }

        // When the match is page 0, the pager's position does not change and no selection callback
        // comes, so this direct call sets mCurrentEvent, the title and the arrows even then.
        mPageChangeListener.onPageSelected(mPager.getCurrentItem());
    }

    /**
     * setScreenName stays set on the tracker, so the screen-view hit built next is recorded under
     * this event's name.
     */
    private void sendAnalytics(Event event) {
        String name = event.getScreenName();
        Log.i(TAG, "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including coming back from the club or photo
        // screens, and reports whichever page is current.
        sendAnalytics(mCurrentEvent);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, ITEM_ID_FAVORITE, 0, "Favorite");
        menu.add(Menu.NONE, ITEM_ID_CLUB, 1, "View Club").setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(Menu.NONE, ITEM_ID_PHOTOS, 1, "More Photos").setIcon(android.R.drawable.ic_menu_more);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The favorite state is read again each time the menu is prepared, so the title and star
        // icon show the result of the last toggle.
        boolean favorite = mCurrentEvent.isFavorite(this);

        MenuItem favItem = menu.findItem(ITEM_ID_FAVORITE);
        favItem
            .setTitle((favorite) ? "Un-Favorite" : "Favorite")
            .setIcon((favorite) ? android.R.drawable.star_on : android.R.drawable.star_off);

        MenuItem imagesItem = menu.findItem(ITEM_ID_PHOTOS);
        // Disables "More Photos" when the current event has no images, so the photo branch below
        // is only reached with at least one image.
        imagesItem.setEnabled(mCurrentEvent.getImages().size() > 0);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (ITEM_ID_FAVORITE):
                // Flips the stored favorite state; the new title and icon appear the next time the
                // menu is prepared.
                mCurrentEvent.setIsFavorite(!mCurrentEvent.isFavorite(this), this);
                break;
            case (ITEM_ID_CLUB):
                Intent intent = new Intent(this, ClubStoreActivity.class);
                intent.putExtra("EXTRA_CLUB_STORE", mCurrentEvent.getClubAdultStore());
                startActivity(intent);
                break;
            case (ITEM_ID_PHOTOS):
                List<String> images = new ArrayList<String>();
                for(EventImage i : mCurrentEvent.getImages()) {
                    // Each image's original-size path is appended to the site base URL, so the
                    // flipper receives absolute URLs.
                    images.add(Constants.WebsiteUrl().concat(i.getFileOriginalPath()));
                }

                Intent intentActivity = new Intent(this, ImageFlipperActivity.class);
                // The cast holds because images is built as an ArrayList just above.
                intentActivity.putStringArrayListExtra("EXTRA_IMAGES", (ArrayList<String>) images);
                startActivity(intentActivity);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Left shows when a page exists before position and right when position + 1 is still an index;
     * with 3 events, position 0 shows only right, 1 shows both and 2 shows only left. A single
     * event hides both.
     */
    public void setArrowsEnabled(int position) {
        if (mEvents.size() > 1) {
            mLeftArrowImageView.setVisibility((position > 0) ? View.VISIBLE : View.GONE);
            mRightArrowImageView.setVisibility(((position + 1) > 0 && (position + 1) < mEvents.size()) ? View.VISIBLE : View.GONE);
        } else {
            mLeftArrowImageView.setVisibility(View.GONE);
            mRightArrowImageView.setVisibility(View.GONE);
        }
    }

    public void leftArrowClicked(View v) {
        // The left arrow is only visible when position is above 0, so this index stays at 0 or
        // more; the listener is called directly so the title and arrows update at once.
        int position = mPager.getCurrentItem() - 1;
        mPager.setCurrentItem(position);
        mPageChangeListener.onPageSelected(position);
    }

    public void rightArrowClicked(View v) {
        // The right arrow is only visible when position + 1 is below the list size, so this index
        // stays in range.
        int position = mPager.getCurrentItem() + 1;
        mPager.setCurrentItem(position);
        mPageChangeListener.onPageSelected(position);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        public void onPageSelected(int position) {
            // Indexes mEvents, the same list given to the adapter, so a pager position maps to the
            // event shown on that page.
            mCurrentEvent = mEvents.get(position);
            setTitle(mCurrentEvent.getName());
            setArrowsEnabled(position);
        }

        public void onPageScrollStateChanged(int state) {
            switch (state) {
                // State 0 is the pager's idle state, so one screen view is sent when a swipe or
                // jump settles, not for each page passed.
                case 0:
                    sendAnalytics(mCurrentEvent);
                    break;
            }
        }
    };
}
