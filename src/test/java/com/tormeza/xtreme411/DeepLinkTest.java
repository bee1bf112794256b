package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.tormeza.xtreme411.activities.ClubStoreActivity;
import com.tormeza.xtreme411.activities.DealActivity;
import com.tormeza.xtreme411.activities.EventActivity;
import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.Deal;
import com.tormeza.xtreme411.models.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends StubServiceTest {

    @Before
    public void knownFix() {
        // The fix sets no coordinates; what matters is that MainActivity and the screens it opens
        // find a last-known GPS location at all.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        Intent link = link("xtreme411://launch?event=3");
        // This asks the package manager, not MainActivity, so it checks that the manifest's intent
        // filter sends the custom scheme to MainActivity.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        // MainActivity resolves event id 3 against the stubbed events answer, and the parcelled
        // Event it passes must carry that event's name.
        Intent started = open("xtreme411://launch?event=3", EventActivity.class);
        assertEquals("Grand Reopening", ((Event) started.getParcelableExtra("EXTRA_EVENT")).getName());
        shows(started, EventActivity.class, "Grand Reopening");

        // The id is passed on as the string "4", not as a number.
        started = open("xtreme411://launch?club=4", ClubStoreActivity.class);
        assertEquals("4", ((ClubAdultStore) started.getParcelableExtra("EXTRA_CLUB_STORE")).getId());
        shows(started, ClubStoreActivity.class, "Lone Star Showclub");

        // The bare fromPush key has no value and must not stop store=9 from being read; stores
        // arrive under the same extra key as clubs.
        started = open("xtreme411://launch?fromPush&store=9", ClubStoreActivity.class);
        assertEquals("Pleasure Chest Boutique", ((ClubAdultStore) started.getParcelableExtra("EXTRA_CLUB_STORE")).getName());

        started = open("xtreme411://launch?deal=6", DealActivity.class);
        assertEquals("6", ((Deal) started.getParcelableExtra("EXTRA_DEAL")).getId());
        shows(started, DealActivity.class, "Half-Price Cover");
    }

    @Test
    public void messageLinkShowsNotificationAndOtherLinksOpenNothing() throws Exception {
        // The message is percent-encoded in the URI: %20 decodes to a space and %21 to "!", giving
        // the text asserted below.
        Robolectric.buildActivity(MainActivity.class, link("xtreme411://launch?message=Two%20for%20one%20tonight%21")).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notification", shadowOf(dialog).getTitle().toString());
        assertEquals("Two for one tonight!", shadowOf(dialog).getMessage().toString());
        // The first recorded hit uses the Analytics parameter keys: &ec is the event category and
        // &el the label, here the decoded message.
        Map<String, String> hit = tracker().getHits().get(0);
        assertEquals("Notifications", hit.get("&ec"));
        assertEquals("Two for one tonight!", hit.get("&el"));

        // No event in the stub answer has id 999, so once getEvents is answered, async tasks are
        // drained and the main looper is idle, no screen should have been started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link("xtreme411://launch?event=999")).setup().get();
        waitForRequest("getEvents");
        StartTest.drainAsyncTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // The request count is taken first so that only requests made for the other-host link are
        // checked, and every one of them may only be the push registration.
        int seen = requests().size();
        main = Robolectric.buildActivity(MainActivity.class, link("xtreme411://elsewhere?event=3")).setup().get();
        StartTest.drainAsyncTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        for (String request : requests().subList(seen, requests().size())) {
            assertTrue(request, request.contains("method=registerPush"));
        }
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Builds MainActivity on the link and polls until it starts a screen; the one-slot array lets
     * the anonymous Callable hand the started intent back. The assertion message is the URI, which
     * names the failing link.
     */
    private Intent open(String uri, Class<? extends Activity> screen) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, link(uri)).setup().get();
        final Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(main).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(uri, screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Starts the target screen from the captured intent and searches its whole view tree for a
     * view with the given text.
     */
    private static void shows(Intent intent, Class<? extends Activity> screen, String text) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertNotNull(screen.getSimpleName() + " shows " + text, AppStartTest.findWithText(activity.getWindow().getDecorView(), text));
    }
}
