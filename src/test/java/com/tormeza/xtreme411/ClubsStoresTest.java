/*
 * Drives the clubs and adult-store list screens end to end under Robolectric against the stub web
 * service inherited from StubServiceTest. Each test checks the exact request lines the screens
 * send as well as the rows they show. Static helpers open a list the way a user does from the main
 * menu, feed a GPS fix through the shadow LocationManager, find and tap rows by venue name, and
 * answer call dialogs; DealsTest reuses text and waitForRows. Row counts are waited for rather
 * than read at once, because rows only appear after a response has been handled.
 */
package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormeza.xtreme411.activities.ClubStoreActivity;
import com.tormeza.xtreme411.activities.ClubsStoresActivity;
import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.activities.StateClubsStoresActivity;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.ClubsStoresState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClubsStoresTest extends StubServiceTest {

    /**
     * Latitude then longitude of the test fix; the screens are expected to echo them verbatim as
     * latitude=25.77&longitude=-80.19 in their queries.
     */
    static final double[] MIAMI = {25.77, -80.19};

    /** Opens the list from the main menu button, as the user does. */
    static ClubsStoresActivity openFromMainMenu(String button) {
        // Keeps only the activity, so tests that need to pause, resume or recreate the screen use
        // controllerFromMainMenu instead.
        return controllerFromMainMenu(button).get();
    }

    /**
     * Starts the main screen as a launcher start, clicks the button whose text matches, then
     * builds the list activity from the intent that click started, so the list gets whatever
     * extras the real menu passes. Because setup() runs create, start and resume, the list may
     * already be waiting for a fix or loading when this returns.
     */
    static ActivityController<ClubsStoresActivity> controllerFromMainMenu(String button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AppStartTest.findWithText(main.getWindow().getDecorView(), button).performClick();
        return Robolectric.buildActivity(ClubsStoresActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Stamps the fix with both the current wall-clock time and the elapsed-realtime clock, so it
     * carries a current time on either time base.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Delivers the point to listeners registered with the application's LocationManager; point[0]
     * is latitude and point[1] longitude.
     */
    static void simulateFix(double[] point) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(point[0], point[1]));
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Waits for an exact count, so a list that already holds more rows than asked never satisfies
     * the condition.
     */
    static void waitForRows(final Activity activity, final int count) throws Exception {
        waitFor(count + " rows", () -> list(activity).getAdapter().getCount() == count);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns null while the row's image view has no drawable. The cast assumes a loaded logo is a
     * BitmapDrawable and throws otherwise.
     */
    static Bitmap logo(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Returns the first ClubAdultStore whose name matches exactly and skips items of any other
     * type. A missing name fails the test with an AssertionError rather than returning -1.
     */
    static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ClubAdultStore && ((ClubAdultStore) item).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the venue row by name and returns what it started. */
    static Intent tap(Activity activity, String name) {
        ListView list = list(activity);
        int position = rowOf(list, name);
        // Builds a fresh row view for the position, since the row may be scrolled out of the
        // visible children; the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns null when the tap opened no activity, which the tests use to spot venues that
        // raise a call dialog instead of a detail screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks that the latest alert dialog's title is the venue name, presses its positive button,
     * and idles the main looper so the started dial intent is recorded before the caller reads it.
     */
    static void clickCall(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects the last row and idles, so the list's scroll handling sees the end and may request
     * the next page.
     */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clubsLoadByDistanceWithPagingSearchAndTaps() throws Exception {
        ActivityController<ClubsStoresActivity> controller = controllerFromMainMenu("Clubs");
        ClubsStoresActivity activity = controller.get();
        assertEquals("Clubs", activity.getTitle());
        simulateFix(MIAMI);
        assertEquals("GET /site.example/rest?method=getClubsAdultStores&page=1&latitude=25.77&longitude=-80.19&isClub=1",
                waitForRequest("getClubsAdultStores"));
        waitForRows(activity, 5);
        final ListView list = list(activity);
        // Logos arrive after their rows, so the first visible row is waited on until its image is
        // set.
        waitFor("the logo", () -> list.getChildCount() > 0 && logo(list.getChildAt(0)) != null);
        View neon = list.getChildAt(0);
        assertEquals("Club Neon", text(neon, R.id.title));
        assertEquals("(555) 123-4567", text(neon, R.id.phone));
        assertEquals("100 Ocean Dr", text(neon, R.id.street));
        assertEquals("Miami FL", text(neon, R.id.cityState));
        assertEquals("0.6 miles away", text(neon, R.id.distance));
        assertEquals("Full Details", text(neon, R.id.fullDetails));
        // The row background is red for Club Neon and black for Starlight Cabaret; these two rows
        // pin both cases.
        assertEquals(Color.RED, ((ShapeDrawable) neon.getBackground()).getPaint().getColor());
        View starlight = list.getAdapter().getView(rowOf(list, "Starlight Cabaret"), null, list);
        // A venue without full details hides that label and shows no logo.
        assertEquals(View.GONE, starlight.findViewById(R.id.fullDetails).getVisibility());
        assertEquals(null, logo(starlight));
        assertEquals(Color.BLACK, ((ShapeDrawable) starlight.getBackground()).getPaint().getColor());

        scrollToEnd(list);
        assertTrue(waitForRequest("getClubsAdultStores").contains("page=2&latitude=25.77"));
        waitForRows(activity, 8);
        scrollToEnd(list);
        // After eight rows, a second scroll to the end leaves the progress footer hidden. The
        // later check that no page=3 was sent shows that eight rows end the paging.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarContainer).getVisibility());

        ((EditText) activity.findViewById(R.id.searchEditText)).setText("Neon");
        activity.findViewById(R.id.searchButton).performClick();
        // A search restarts at page 1 and places the term before the coordinates.
        assertTrue(waitForRequest("getClubsAdultStores").contains("page=1&search=Neon&latitude"));
        waitForRows(activity, 1);
        AppStartTest.findWithText(activity.getWindow().getDecorView(), "Cancel").performClick();
        // Cancel drops the search term and reloads the first five rows.
        assertFalse(waitForRequest("getClubsAdultStores").contains("search"));
        waitForRows(activity, 5);

        Intent venue = tap(activity, "Club Neon");
        assertEquals(ClubStoreActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals("1", venue.<ClubAdultStore>getParcelableExtra("EXTRA_CLUB_STORE").getId());
        // Starlight Cabaret opens no detail screen. Its tap raises the call dialog, whose positive
        // button starts a tel: intent with only the phone number's digits.
        assertEquals(null, tap(activity, "Starlight Cabaret"));
        clickCall("Starlight Cabaret");
        assertEquals("tel:5553456789", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(requests().toString().contains("page=3"));

        scrollToEnd(list);
        assertTrue(waitForRequest("getClubsAdultStores").contains("page=2&"));
        waitForRows(activity, 8);
        // Recreating the activity, as on rotation, starts over at page 1 with five rows instead of
        // keeping the eight already paged in.
        ClubsStoresActivity rotated = controller.recreate().get();
        assertTrue(waitForRequest("getClubsAdultStores").contains("page=1&"));
        waitForRows(rotated, 5);
        scrollToEnd(list(rotated));
        // Drains pending async tasks so that a page load started by the scroll is done before the
        // Enter-key search is counted; that search must send exactly one request and leave only
        // the Neon row.
        StartTest.drainAsyncTasks();
        ((EditText) rotated.findViewById(R.id.searchEditText)).setText("Neon");
        assertEquals(1, EventsTest.pressEnter(rotated, "getClubsAdultStores"));
        assertEquals(1, list(rotated).getAdapter().getCount());
    }

    @Test
    public void adultStoresWithoutFixAndFavorites() throws Exception {
        ClubsStoresActivity activity = controllerFromMainMenu("Adult Stores").pause().resume().get();
        assertEquals("GET /site.example/rest?method=getClubsAdultStores&page=1&isClub=0", waitForRequest("getClubsAdultStores"));
        waitForRows(activity, 3);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2, false);
        // With no stored favourites, the request ends in an empty favorites[]= and the list
        // empties.
        assertTrue(waitForRequest("getClubsAdultStores").endsWith("page=1&isClub=0&favorites[]="));
        waitForRows(activity, 0);
        // Marks ids 9 and 11 as favourites. commit writes synchronously, so the search right after
        // already sees them.
        activity.getSharedPreferences("ClubAdultStoreFavorites", Context.MODE_PRIVATE).edit()
                .putBoolean("9", true).putBoolean("11", true).commit();
        activity.findViewById(R.id.searchButton).performClick();
        String favorites = waitForRequest("getClubsAdultStores");
        assertTrue(favorites, favorites.contains("favorites[]=9") && favorites.contains("favorites[]=11"));
        waitForRows(activity, 2);

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("flo");
        // The state list is filtered by the typed text without a request being awaited; the first
        // remaining row is then tapped to open that state's store list.
        activity.findViewById(R.id.searchButton).performClick();
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        StateClubsStoresActivity state = Robolectric.buildActivity(StateClubsStoresActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().pause().resume().get();
        // The per-state request adds stateAbbreviation=FL and, still without a fix, carries no
        // coordinates.
        assertTrue(waitForRequest("getClubsAdultStores").endsWith("page=1&stateAbbreviation=FL&isClub=0"));
        waitForRows(state, 1);
        ListView stores = list(state);
        // Without a fix the distance text is empty. After the fix arrives, the same row rebuilt
        // from the adapter ends in miles away.
        assertEquals("", text(stores.getAdapter().getView(0, null, stores), R.id.distance));
        simulateFix(MIAMI);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(stores.getAdapter().getView(0, null, stores), R.id.distance).endsWith(" miles away"));
    }

    @Test
    public void withoutLocationProviderNotNowLoadsEachListOnce() throws Exception {
        EventsTest.noLocation();
        ClubsStoresActivity activity = openFromMainMenu("Adult Stores");
        EventsTest.notNow();
        StateClubsStoresActivity state = Robolectric.buildActivity(StateClubsStoresActivity.class,
                new Intent(activity, StateClubsStoresActivity.class).putExtra("EXTRA_TYPE", ClubsStoresActivity.TYPE_ADULT_STORES)
                        .putExtra("EXTRA_CLUB_STORE_STATE", new ClubsStoresState("Florida", "FL"))).setup().get();
        EventsTest.notNow();
        // Keeps idling the main looper for 5.5 seconds so delayed main-thread work posted by
        // either activity runs before the counts are checked.
        long timersDone = System.currentTimeMillis() + 5500;
        while (System.currentTimeMillis() < timersDone) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals(1, list(state).getAdapter().getCount());
        // Exactly two getClubsAdultStores requests prove that neither screen reloaded after the
        // prompt was declined.
        assertEquals(2, requests().stream().filter(r -> r.contains("getClubsAdultStores")).count());
    }

    @Test
    public void preferredStatesFilterOpensTheStateList() throws Exception {
        ClubsStoresActivity activity = openFromMainMenu("Preferred");
        assertEquals("Preferred Clubs & Adult Stores", activity.getTitle());
        simulateFix(MIAMI);
        assertTrue(waitForRequest("getClubsAdultStores").endsWith("page=1&latitude=25.77&longitude=-80.19&isPreferred=1"));
        waitForRows(activity, 5);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(activity);
        assertEquals(53, list.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("tex");
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("TX", started.<ClubsStoresState>getParcelableExtra("EXTRA_CLUB_STORE_STATE").getAbbreviation());
        // Choosing a state sends no request of its own; the state only appears in the next
        // activity's query.
        assertFalse(requests().toString().contains("stateAbbreviation"));

        StateClubsStoresActivity state = Robolectric.buildActivity(StateClubsStoresActivity.class, started).setup().get();
        assertEquals("Clubs & stores - Texas", state.getTitle());
        // The Texas request places the state before the coordinates and keeps isPreferred=1.
        assertTrue(waitForRequest("getClubsAdultStores").endsWith("page=1&stateAbbreviation=TX&latitude=25.77&longitude=-80.19&isPreferred=1"));
        waitForRows(state, 2);
        ((EditText) state.findViewById(R.id.searchEditText)).setText("Austin");
        state.findViewById(R.id.searchButton).performClick();
        assertTrue(waitForRequest("getClubsAdultStores").contains("page=1&search=Austin&stateAbbreviation=TX"));
        waitForRows(state, 1);
        assertEquals(null, tap(state, "Night Owl Novelties"));
        clickCall("Night Owl Novelties");
        assertEquals("tel:5550123456", shadowOf(state).getNextStartedActivity().getDataString());
        AppStartTest.findWithText(state.getWindow().getDecorView(), "Cancel").performClick();
        // Cancel restores the two Texas rows, both after a button search and after an Enter-key
        // search.
        waitForRows(state, 2);
        ((EditText) state.findViewById(R.id.searchEditText)).setText("Austin");
        assertEquals(1, EventsTest.pressEnter(state, "getClubsAdultStores"));
        assertEquals(1, list(state).getAdapter().getCount());
        AppStartTest.findWithText(state.getWindow().getDecorView(), "Cancel").performClick();
        waitForRows(state, 2);
        // Lone Star Showclub does open a detail screen, carrying the venue with id 4.
        assertEquals("4", tap(state, "Lone Star Showclub").<ClubAdultStore>getParcelableExtra("EXTRA_CLUB_STORE").getId());
    }
}
