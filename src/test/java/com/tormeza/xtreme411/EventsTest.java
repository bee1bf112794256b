/*
 * Tests for the events list and the single-event pager, together with static helpers reused by
 * other test classes. The helpers parse request query strings, read list rows, round-trip intents
 * through a Parcel, turn off location providers, and drive Enter-key and overlapping searches.
 * Each list test reads the getEvents request line returned by the inherited load helper and checks
 * the page, sortType, location, favorites and search parameters it carries before checking the
 * rows shown. Steps inside a test depend on each other, because the spinner, search box and loaded
 * rows carry over from one step to the next.
 */
package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormeza.xtreme411.activities.ClubStoreActivity;
import com.tormeza.xtreme411.activities.EventActivity;
import com.tormeza.xtreme411.activities.EventsActivity;
import com.tormeza.xtreme411.activities.ImageFlipperActivity;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends StubServiceTest {

    /**
     * Miami coordinates; both are expected to appear verbatim in the latitude and longitude
     * request parameters.
     */
    static Location miami() {
        return ClubsStoresTest.fix(25.7617, -80.1918);
    }

    /** The decoded query of a request line as a map of repeated values. */
    static Map<String, List<String>> params(String request) {
        // Keys keep their first-seen order, and repeated keys collect every value. For example,
        // "?page=1&favorites[]=3&favorites[]=7" gives {page=[1], favorites[]=[3, 7]}. Values are
        // kept as written in the line, and "key=" yields an empty string. A line without '?' is
        // parsed from its start, since indexOf returns -1 and -1 + 1 is 0.
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            String key = pair.substring(0, pair.indexOf('='));
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<String>());
            }
            map.get(key).add(pair.substring(pair.indexOf('=') + 1));
        }
        return map;
    }

    /**
     * Returns only the first value, or null when the key never appears.
     */
    static String param(String request, String key) {
        List<String> values = params(request).get(key);
        return values == null ? null : values.get(0);
    }

    /**
     * Only the rows currently laid out are searched, so a row scrolled out of view returns null;
     * callers scroll first when needed.
     */
    static String rowText(ListView list, String title, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Counts every row the adapter holds across all loaded pages, not just the visible ones.
     */
    static int loaded(ListView list) {
        return list.getAdapter().getCount();
    }

    /**
     * Writing the intent to a Parcel and reading it back sends its extras through the real
     * Parcelable code, as a launch between processes would. The data position must be reset to 0
     * before reading.
     */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * With every provider disabled there is no fix, which leads the events screen to show its GPS
     * prompt.
     */
    static void noLocation() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{"gps", "network", "passive"}) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
    }

    /** Taps "Not now" in the latest GPS prompt. */
    static void notNow() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /**
     * The trailing "&" keeps a method from matching a longer method name that starts with it.
     */
    private static long sent(String method) {
        return service.getRequests().stream().filter(r -> r.contains("method=" + method + "&")).count();
    }

    /** Presses the hardware Enter key in the search box; returns how many requests of the method it sent. */
    static long pressEnter(Activity activity, String method) throws Exception {
        long before = sent(method);
        View box = activity.findViewById(R.id.searchEditText);
        // Both key-down and key-up are dispatched, as a real key press would send.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Async tasks are drained and the looper idled so that any request the key started is
        // recorded before the second count.
        StartTest.drainAsyncTasks();
        shadowOf(Looper.getMainLooper()).idle();
        return sent(method) - before;
    }

    /** Searches for first and, while that answer waits, for second; returns the rows then listed. */
    static int searchOverPendingSearch(Activity activity, String first, String second) throws Exception {
        // Both searches go through the on-screen Search button. The list size is read only after
        // the second search and one looper idle, so it shows which answer the screen kept.
        EditText box = (EditText) activity.findViewById(R.id.searchEditText);
        View button = AppStartTest.findWithText(activity.getWindow().getDecorView(), "Search");
        box.setText(first);
        button.performClick();
        StartTest.drainAsyncTasks();
        box.setText(second);
        button.performClick();
        StartTest.drainAsyncTasks();
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void eventsListSortsFiltersPagesAndSearches() throws Exception {
        // The last-known location is set before setup so the first request already carries it;
        // simulateLocation afterwards delivers it to listeners registered during setup.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, miami());
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class)).setup().get();
        shadowOf(lm).simulateLocation(miami());
        ListView list = activity.getListView();

        String first = load(activity, "getEvents");
        assertEquals("1", param(first, "page"));
        assertEquals("Distance", param(first, "sortType"));
        assertEquals("25.7617", param(first, "latitude"));
        assertEquals("-80.1918", param(first, "longitude"));
        assertEquals("FRI, SAT", rowText(list, "Friday Night Neon", R.id.interval));
        assertEquals("Club Neon", rowText(list, "Friday Night Neon", R.id.clubStore));
        assertEquals("0.0 miles away", rowText(list, "Friday Night Neon", R.id.distance));
        // Monthly events show the current month's short name, so the expected text is built from
        // the clock instead of being fixed.
        assertEquals(android.text.format.DateFormat.format("MMM", System.currentTimeMillis()).toString(),
                rowText(list, "Monthly Masquerade", R.id.interval));
        // Selecting row 3 scrolls Spring Bash into the laid-out rows that rowText can search.
        // Selecting row 4, the last of the 5 first-page rows, asks for page 2, which adds 2 rows
        // for 7 in all.
        list.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sat Apr 12 - Sun Apr 13", rowText(list, "Spring Bash", R.id.interval));
        list.setSelection(4);
        String second = load(activity, "getEvents");
        assertEquals("2", param(second, "page"));
        assertEquals("Distance", param(second, "sortType"));
        assertEquals(7, loaded(list));

        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // Passing false selects without animation; each spinner change restarts loading at page 1
        // with the matching sortType.
        spinner.setSelection(1, false);
        String date = load(activity, "getEvents");
        assertEquals("1", param(date, "page"));
        assertEquals("Date", param(date, "sortType"));
        assertEquals("Industry Night", ((Event) list.getAdapter().getItem(0)).getName());
        spinner.setSelection(2, false);
        String ongoing = load(activity, "getEvents");
        assertEquals("Ongoing", param(ongoing, "sortType"));
        assertEquals(5, loaded(list));

        // With nothing stored, the favorites filter still sends one empty favorites[] value and
        // drops sortType, and the list comes back empty.
        spinner.setSelection(3, false);
        String favorites = load(activity, "getEvents");
        assertEquals(Arrays.asList(""), params(favorites).get("favorites[]"));
        assertNull(param(favorites, "sortType"));
        assertEquals(0, loaded(list));
        // Favorites are stored in the EventFavorites preferences, keyed by event id. The ids are
        // sorted before comparing because the request does not fix their order.
        RuntimeEnvironment.getApplication().getSharedPreferences("EventFavorites", Context.MODE_PRIVATE).edit()
                .putBoolean("3", true).putBoolean("7", true).commit();
        activity.findViewById(R.id.searchButton).performClick();
        favorites = load(activity, "getEvents");
        List<String> ids = params(favorites).get("favorites[]");
        Collections.sort(ids);
        assertEquals(Arrays.asList("3", "7"), ids);
        assertEquals(2, loaded(list));

        spinner.setSelection(0, false);
        load(activity, "getEvents");
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("neon");
        activity.findViewById(R.id.searchButton).performClick();
        String search = load(activity, "getEvents");
        assertEquals("neon", param(search, "search"));
        assertEquals("1", param(search, "page"));
        assertEquals(1, loaded(list));
        assertEquals("Friday Night Neon", ((Event) list.getAdapter().getItem(0)).getName());

        // Cancel clears the search box and reloads without a search parameter, returning to the 5
        // first-page rows.
        AppStartTest.findWithText(activity.getWindow().getDecorView(), "Cancel").performClick();
        String cancel = load(activity, "getEvents");
        assertNull(param(cancel, "search"));
        assertEquals("", ((EditText) activity.findViewById(R.id.searchEditText)).getText().toString());
        assertEquals(5, loaded(list));
    }

    @Test
    public void eventScreenPagesFavoritesAndOpensVenueAndPhotos() throws Exception {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class)).setup().get();
        ListView list = events.getListView();
        load(events, "getEvents");
        // Position 1 is Spring Bash; the started intent is parcelled so that EventActivity reads
        // its extras after a real round trip.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent intent = parcelled(shadowOf(events).getNextStartedActivity());
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());

        EventActivity activity = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        CareersTest.assertPageImagesResized(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager opens on the tapped position. Its arrows then hide at each end: the left at
        // item 0, and the right after four steps reach item 4.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Spring Bash", activity.getTitle().toString());
        activity.findViewById(R.id.leftArrow).performClick();
        assertEquals("Friday Night Neon", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.leftArrow).getVisibility());
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.rightArrow).performClick();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Industry Night", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.rightArrow).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leftArrow).getVisibility());
        activity.findViewById(R.id.leftArrow).performClick();
        assertEquals("Monthly Masquerade", activity.getTitle().toString());

        // Menu item 1 toggles the current event in EventFavorites, item 2 opens its venue and item
        // 3 opens photos. Item 3 starts disabled for this event.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Favorite", menu.findItem(1).getTitle().toString());
        assertFalse(menu.findItem(3).isEnabled());
        shadowOf(activity).clickMenuItem(1);
        assertTrue(activity.getSharedPreferences("EventFavorites", Context.MODE_PRIVATE).contains("4"));
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Un-Favorite", menu.findItem(1).getTitle().toString());
        shadowOf(activity).clickMenuItem(1);
        assertFalse(activity.getSharedPreferences("EventFavorites", Context.MODE_PRIVATE).contains("4"));

        shadowOf(activity).clickMenuItem(2);
        Intent club = parcelled(shadowOf(activity).getNextStartedActivity());
        assertEquals(ClubStoreActivity.class.getName(), club.getComponent().getClassName());
        assertEquals("Velvet Lounge", ((ClubAdultStore) club.getParcelableExtra(ClubStoreActivity.EXTRA_CLUB_STORE)).getName());

        // Item 0, Friday Night Neon, has photos. The flipper receives the event image followed by
        // the venue image, both under the site URL.
        pager.setCurrentItem(0, false);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(3).isEnabled());
        shadowOf(activity).clickMenuItem(3);
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageFlipperActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(Arrays.asList(Constants.WebsiteUrl() + "/images/event1.png", Constants.WebsiteUrl() + "/images/club1.png"),
                photos.getStringArrayListExtra(ImageFlipperActivity.EXTRA_IMAGES));
    }

    @Test
    public void notNowEnterAndSearchOverAPendingLoadListEachEventOnce() throws Exception {
        // Turning location off before setup brings up the GPS prompt; after "Not now", the next
        // request carries no latitude.
        noLocation();
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class)).setup().get();
        ListView list = activity.getListView();
        load(activity, "getEvents");
        notNow();
        assertNull(param(load(activity, "getEvents"), "latitude"));
        assertEquals(5, loaded(list));
        // One Enter press must send exactly one getEvents request, and searching "" then "neon"
        // must end with only the single neon row.
        assertEquals(1, pressEnter(activity, "getEvents"));
        assertEquals(1, searchOverPendingSearch(activity, "", "neon"));
    }
}
