/*
 * Robolectric tests of the careers list against the stub web service: paging, search and cancel,
 * the career pager opened from a row, and recovery after a declined location prompt and a failed
 * load. Request parameters and row texts are read through helpers from EventsTest and the
 * StubServiceTest base class. assertPageImagesResized is static so other pager tests can reuse it.
 */
package com.tormeza.xtreme411;

import static com.tormeza.xtreme411.EventsTest.param;
import static com.tormeza.xtreme411.EventsTest.parcelled;
import static com.tormeza.xtreme411.EventsTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormeza.xtreme411.activities.CareerActivity;
import com.tormeza.xtreme411.activities.CareersActivity;
import com.tormeza.xtreme411.activities.ClubStoreActivity;
import com.tormeza.xtreme411.models.Career;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CareersTest extends StubServiceTest {

    /**
     * Reads the name from the adapter item rather than from a row view, so it also works for
     * positions that are not laid out on screen.
     */
    private static String name(ListView list, int position) {
        return ((Career) list.getAdapter().getItem(position)).getName();
    }

    /** Waits for the image of each page the pager holds and checks it was sized to 3/4 of the screen height. */
    static void assertPageImagesResized(Activity activity) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The expected height is three quarters of the display height, truncated to int; an 800
        // pixel display gives 600.
        int height = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * .75);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.image);
            // Page images load asynchronously, so each page is polled until its drawable is set
            // before the bitmap height is read.
            waitFor("a page image", () -> image.getDrawable() != null);
            assertEquals(height, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        }
    }

    @Test
    public void careersListSearchesAndOpensCareerPager() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A last known GPS fix is set before the activity starts, so rows can show distances and
        // the later search can carry a latitude.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, ClubsStoresTest.fix(39.5296, -119.8138));
        CareersActivity activity = Robolectric.buildActivity(CareersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CareersActivity.class)).setup().get();
        ListView list = activity.getListView();

        // The first request made on start is for page 1, and it yields five careers.
        assertEquals("1", param(load(activity, "getCareers"), "page"));
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Club Neon", rowText(list, "Entertainer", R.id.clubStore));
        assertEquals("2472.7 miles away", rowText(list, "Entertainer", R.id.distance));
        // Selecting the last row of the first page must trigger the request for page 2. After that
        // the list holds eight careers in the order shown.
        list.setSelection(4);
        assertEquals("2", param(load(activity, "getCareers"), "page"));
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(name(list, i));
        }
        assertEquals(Arrays.asList("Entertainer", "Bartender", "Host / Hostess", "Sales Associate", "DJ",
                "Bouncer", "Cocktail Server", "Makeup Artist"), names);

        ((EditText) activity.findViewById(R.id.searchEditText)).setText("bartender");
        activity.findViewById(R.id.searchButton).performClick();
        // The search request carries both the typed text and the fix latitude, and its result
        // replaces the list with the single match.
        String search = load(activity, "getCareers");
        assertEquals("bartender", param(search, "search"));
        assertEquals("39.5296", param(search, "latitude"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Lone Star Showclub", rowText(list, "Bartender", R.id.clubStore));
        assertEquals("1540.0 miles away", rowText(list, "Bartender", R.id.distance));

        // Cancel reloads without a search term, bringing back the five unfiltered rows.
        AppStartTest.findWithText(activity.getWindow().getDecorView(), "Cancel").performClick();
        assertNull(param(load(activity, "getCareers"), "search"));
        assertEquals(5, list.getAdapter().getCount());

        assertEquals("Bartender", name(list, 1));
        // Tapping the second row must open CareerActivity on that same career, at pager index 1.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent intent = parcelled(shadowOf(activity).getNextStartedActivity());
        assertEquals(CareerActivity.class.getName(), intent.getComponent().getClassName());
        CareerActivity career = Robolectric.buildActivity(CareerActivity.class, intent).setup().get();
        assertPageImagesResized(career);
        ViewPager pager = (ViewPager) career.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Bartender", career.getTitle().toString());
        // On a middle page both arrows show. On the first page the left arrow is gone, and after
        // four right clicks, on the last of the five pages, the right arrow is gone.
        assertEquals(View.VISIBLE, career.findViewById(R.id.leftArrow).getVisibility());
        assertEquals(View.VISIBLE, career.findViewById(R.id.rightArrow).getVisibility());
        career.findViewById(R.id.leftArrow).performClick();
        assertEquals(name(list, 0), career.getTitle().toString());
        assertEquals(View.GONE, career.findViewById(R.id.leftArrow).getVisibility());
        for (int i = 0; i < 4; i++) {
            career.findViewById(R.id.rightArrow).performClick();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(name(list, 4), career.getTitle().toString());
        assertEquals(View.GONE, career.findViewById(R.id.rightArrow).getVisibility());

        // Menu item 1 must open the venue of the current career, compared by name with the venue
        // of list item 4.
        shadowOf(career).clickMenuItem(1);
        Intent club = parcelled(shadowOf(career).getNextStartedActivity());
        assertEquals(ClubStoreActivity.class.getName(), club.getComponent().getClassName());
        assertEquals(((Career) list.getAdapter().getItem(4)).getClubAdultStore().getName(), ((ClubAdultStore) club.getParcelableExtra(ClubStoreActivity.EXTRA_CLUB_STORE)).getName());
    }

    @Test
    public void notNowFailedFirstPageEnterAndSearchOverAPendingLoadListEachCareerOnce() throws Exception {
        // After the first load and EventsTest.notNow, the activity is still expected to request
        // page 1 and show five careers.
        EventsTest.noLocation();
        ActivityController<CareersActivity> controller = Robolectric.buildActivity(CareersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CareersActivity.class)).setup();
        load(controller.get(), "getCareers");
        EventsTest.notNow();
        assertEquals("1", param(load(controller.get(), "getCareers"), "page"));
        assertEquals(5, controller.get().getListView().getAdapter().getCount());

        // A path suffix on the local site property sends the search to a different address. The
        // property is restored before recreate, and the recreated activity must start again from
        // page 1.
        System.setProperty(Constants.LOCAL_SITE_PROPERTY, "127.0.0.1:" + service.getPort() + "/gone");
        controller.get().searchClicked(null);
        load(controller.get(), "getCareers");
        System.setProperty(Constants.LOCAL_SITE_PROPERTY, "127.0.0.1:" + service.getPort());
        controller.recreate();
        assertEquals("1", param(load(controller.get(), "getCareers"), "page"));

        // Each helper's result must be 1, matching the test name's promise that each career is
        // listed once after pressing Enter and after a search started over a pending one.
        assertEquals(1, EventsTest.pressEnter(controller.get(), "getCareers"));
        assertEquals(1, EventsTest.searchOverPendingSearch(controller.get(), "", "bartender"));
    }
}
