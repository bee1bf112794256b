/*
 * Robolectric tests of a single venue screen and the image flipper against the stub web service.
 * openVenue reaches a venue the way a user does: from the main menu, through the list with a
 * simulated fix, then waiting for its three progress bars to go. The tests then check the requests
 * sent, the header and map marker, each button's intent or toast, and the favorite toggle. The
 * small helpers tap by text or id and return the next started intent, or read the bitmap an
 * ImageView shows.
 */
package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.tormeza.xtreme411.activities.CareerActivity;
import com.tormeza.xtreme411.activities.ClubStoreActivity;
import com.tormeza.xtreme411.activities.ClubsStoresActivity;
import com.tormeza.xtreme411.activities.DealsActivity;
import com.tormeza.xtreme411.activities.EventActivity;
import com.tormeza.xtreme411.activities.ImageFlipperActivity;
import com.tormeza.xtreme411.models.Career;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClubStoreTest extends StubServiceTest {

    /** Opens the list from the main menu with a fix in Miami and taps the venue. */
    static ClubStoreActivity openVenue(String button, String name, int rows) throws Exception {
        ClubsStoresActivity list = ClubsStoresTest.openFromMainMenu(button);
        ClubsStoresTest.simulateFix(ClubsStoresTest.MIAMI);
        // The list must reach the given row count for that fix before tap looks up the named
        // venue.
        ClubsStoresTest.waitForRows(list, rows);
        final ClubStoreActivity venue = Robolectric.buildActivity(ClubStoreActivity.class, ClubsStoresTest.tap(list, name)).setup().get();
        // Waiting until all three progress bars are gone lets callers assert on buttons and
        // requests without racing the loads.
        waitFor("events, deals and Facebook id", () -> gone(venue, R.id.progressBarEvents) && gone(venue, R.id.progressBarDeals) && gone(venue, R.id.progressBarFacebook));
        return venue;
    }

    static boolean gone(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.GONE;
    }

    static Bitmap bitmap(Activity activity, int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        // Returns null while no drawable is set, which is the condition the waitFor calls poll on.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    static ArrayList<String> clubNeonImages() {
        // The two gallery URLs expected for Club Neon. They are built from Constants.WebsiteUrl so
        // they follow the configured site.
        return new ArrayList<String>(Arrays.asList(Constants.WebsiteUrl() + "/images/club1.png", Constants.WebsiteUrl() + "/images/club2.png"));
    }

    static Intent click(Activity activity, String button) {
        // Returns null when the click starts no activity. The tests use this to check buttons that
        // only show a dialog or a toast.
        AppStartTest.findWithText(activity.getWindow().getDecorView(), button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent clickView(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String favoriteTitle(Activity activity) {
        // Builds a fresh menu and runs both the create and prepare callbacks, so the title
        // reflects the current favorite state after each toggle.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.getItem(0).getTitle().toString();
    }

    @Test
    public void premiumVenueShowsLoadsAndOpensItsLinks() throws Exception {
        final ClubStoreActivity venue = openVenue("Clubs", "Club Neon", 5);
        // The event and deal requests are keyed by venue id 1, and the Facebook id lookup carries
        // the venue's page URL.
        assertEquals("GET /site.example/rest?method=getEvents&clubAdultStoreId=1", waitForRequest("getEvents"));
        assertTrue(waitForRequest("getDeals").endsWith("&clubAdultStoreId=1"));
        assertTrue(waitForRequest("getFacebookId").endsWith("facebookUrl=https://www.facebook.com/clubneonmiami"));
        assertEquals("Club Neon", venue.getTitle());
        assertEquals("Club Neon", ((TextView) venue.findViewById(R.id.nameText)).getText().toString());
        assertEquals("100 Ocean Dr Miami Florida", ((TextView) venue.findViewById(R.id.addressText)).getText().toString());
        waitFor("the main image", () -> bitmap(venue, R.id.mainImageView) != null);

        // The map must hold one marker at the venue, with the camera centred on it at zoom 11.
        GoogleMap map = ((SupportMapFragment) venue.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(25.7617, marker.getPosition().latitude, 0);
        assertEquals(-80.1918, marker.getPosition().longitude, 0);
        assertEquals(marker.getPosition(), map.getCameraPosition().target);
        assertEquals(11f, map.getCameraPosition().zoom, 0);
        assertEquals("100 Ocean Dr Miami Florida", ((TextView) map.getInfoWindowAdapter().getInfoWindow(marker)).getText().toString());
        // Clicking the info window must open a directions link with an empty start and the marker
        // position as destination.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        assertEquals("https://maps.google.com/maps?saddr=&daddr=25.7617,-80.1918", shadowOf(venue).getNextStartedActivity().getDataString());

        // Each of the three buttons opens its screen with the venue's first item as a parcelable
        // extra; the promos and careers screens also get the whole one-item list.
        Intent promos = clickView(venue, R.id.promosButton);
        assertEquals(EventActivity.class.getName(), promos.getComponent().getClassName());
        assertEquals("1", promos.<Event>getParcelableExtra("EXTRA_EVENT").getId());
        assertEquals(1, promos.getParcelableArrayListExtra("EXTRA_EVENTS").size());
        Intent deals = clickView(venue, R.id.dealsButton);
        assertEquals(DealsActivity.class.getName(), deals.getComponent().getClassName());
        assertEquals("1", deals.<ClubAdultStore>getParcelableExtra("EXTRA_CLUB_ADULT_STORE").getId());
        Intent careers = clickView(venue, R.id.careersButton);
        assertEquals(CareerActivity.class.getName(), careers.getComponent().getClassName());
        assertEquals("1", careers.<Career>getParcelableExtra("EXTRA_CAREER").getId());
        assertEquals(1, careers.getParcelableArrayListExtra("EXTRA_CAREERs").size());

        // Details starts nothing; the venue description is shown in an alert dialog instead.
        assertEquals(null, click(venue, "Details"));
        assertEquals("Miami's brightest gentlemen's club, open nightly.",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ArrayList<String> images = clubNeonImages();
        Intent pics = click(venue, "Pics");
        assertEquals(ImageFlipperActivity.class.getName(), pics.getComponent().getClassName());
        assertEquals(images, pics.getStringArrayListExtra("EXTRA_IMAGES"));
        // Tapping the main image must open the same image list as the Pics button.
        assertEquals(images, clickView(venue, R.id.mainImageView).getStringArrayListExtra("EXTRA_IMAGES"));
        assertEquals("tel:5551234567", click(venue, "Phone").getDataString());
        assertEquals("https://twitter.com/clubneon", click(venue, "Twitter").getDataString());
        assertEquals("instagram://user?username=clubneon", click(venue, "Instagram").getDataString());
        assertEquals("https://snapchat.com/add/clubneon", click(venue, "Snapchat").getDataString());
        // Registers an activity that resolves the fb profile intent before the Facebook button is
        // tapped; the expected data is that app link.
        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new ActivityInfo();
        facebookApp.activityInfo.packageName = "com.facebook.katana";
        facebookApp.activityInfo.name = "Profile";
        shadowOf(venue.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/clubneonmiami")), facebookApp);
        assertEquals("fb://profile/clubneonmiami", click(venue, "Facebook").getDataString());

        // Menu item 0 toggles the venue id in the ClubAdultStoreFavorites preferences, and its
        // title switches between Favorite and Un-Favorite.
        assertEquals("Favorite", favoriteTitle(venue));
        shadowOf(venue).clickMenuItem(0);
        assertTrue(venue.getSharedPreferences("ClubAdultStoreFavorites", Context.MODE_PRIVATE).contains("1"));
        assertEquals("Un-Favorite", favoriteTitle(venue));
        shadowOf(venue).clickMenuItem(0);
        assertFalse(venue.getSharedPreferences("ClubAdultStoreFavorites", Context.MODE_PRIVATE).contains("1"));
        assertEquals("Favorite", favoriteTitle(venue));
    }

    @Test
    public void venueWithoutEventsDealsCareersOrLinksSaysSo() throws Exception {
        ClubStoreActivity venue = openVenue("Adult Stores", "Neon Nights Emporium", 3);
        // For this venue the Facebook id lookup is still sent, but with an empty facebookUrl.
        assertTrue(waitForRequest("getFacebookId").endsWith("facebookUrl="));
        assertEquals("https://twitter.com/neonnightsemporium", click(venue, "Twitter").getDataString());
        // With checkActivities on, Robolectric throws on startActivity for an intent nothing
        // resolves, so a button that tried to start an activity would fail this loop.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] expected = {
                {"Promos", "No events or promos are available."},
                {"Deals", "No deals are available."},
                {"Careers", "No careers are available."},
                {"Instagram", "This Club/Store has no Instagram page"},
                {"Facebook", "This Club/Store has no Facebook page"},
                {"Snapchat", "This Club/Store has no Snapchat"},
        };
        int[] ids = {R.id.promosButton, R.id.dealsButton, R.id.careersButton};
        for (int i = 0; i < expected.length; i++) {
            // The first three buttons are clicked by view id, the rest by their label. Each must
            // start nothing and show the given toast.
            Intent started = i < ids.length ? clickView(venue, ids[i]) : click(venue, expected[i][0]);
            assertEquals(expected[i][0], null, started);
            assertEquals(expected[i][0], expected[i][1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void venueWithoutLogoFileOrFacebookUrlListsAndOpens() throws Exception {
        ClubsStoresActivity list = ClubsStoresTest.openFromMainMenu("Clubs");
        // A different fix that must list five venues, including one whose logo request appears
        // below as missing.
        ClubsStoresTest.simulateFix(new double[]{29.42, -98.49});
        ClubsStoresTest.waitForRows(list, 5);
        waitFor("the missing logo", () -> requests().contains("GET /site.example/images/club6.png"));
        // Counts adapter change notifications; a one-element array lets the anonymous observer
        // increment it.
        final int[] redraws = new int[1];
        for (int i = 0; i < 8; i++) {
            // The observer is registered only from the fifth pass on, after four passes have
            // drained async tasks and idled the main looper. Any later count would mean the list
            // kept redrawing after the logos loaded.
            if (i == 4) {
                ClubsStoresTest.list(list).getAdapter().registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        redraws[0]++;
                    }
                });
            }
            StartTest.drainAsyncTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("redraws once the logos have loaded", 0, redraws[0]);

        final ClubStoreActivity venue = Robolectric.buildActivity(ClubStoreActivity.class, ClubsStoresTest.tap(list, "Riverwalk Revue")).setup().get();
        waitFor("events and deals", () -> gone(venue, R.id.progressBarEvents) && gone(venue, R.id.progressBarDeals));
        // With no Facebook URL, no id lookup is sent, and the Facebook button shows an
        // invalid-page toast instead of opening anything.
        assertFalse(requests().toString().contains("getFacebookId"));
        assertEquals(null, click(venue, "Facebook"));
        assertEquals("This Club/Store has an invalid Facebook page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageFlipperShowsTheGivenImagesOneAtATime() throws Exception {
        final ImageFlipperActivity flipper = Robolectric.buildActivity(ImageFlipperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageFlipperActivity.class).putStringArrayListExtra("EXTRA_IMAGES", clubNeonImages())).setup().get();
        // Only the first image is requested on start; the second is fetched after the first
        // right-arrow click.
        waitFor("the first image", () -> bitmap(flipper, R.id.flipperImage) != null);
        assertEquals(Arrays.asList("GET /site.example/images/club1.png"), requests());
        Bitmap first = bitmap(flipper, R.id.flipperImage);
        // On the first image only the right arrow shows; on the last image only the left arrow
        // shows.
        assertTrue(gone(flipper, R.id.leftArrow));
        assertFalse(gone(flipper, R.id.rightArrow));
        flipper.findViewById(R.id.rightArrow).performClick();
        waitFor("the second image", () -> bitmap(flipper, R.id.flipperImage) != null);
        assertNotSame(first, bitmap(flipper, R.id.flipperImage));
        assertEquals("GET /site.example/images/club2.png", requests().get(1));
        assertFalse(gone(flipper, R.id.leftArrow));
        assertTrue(gone(flipper, R.id.rightArrow));
        flipper.findViewById(R.id.leftArrow).performClick();
        // Going back left must show the first bitmap again with no third request, so the flipper
        // keeps images it has already loaded.
        assertEquals(first, bitmap(flipper, R.id.flipperImage));
        assertEquals(2, requests().size());
    }
}
