/*
 * Exercises the deals screens under Robolectric against the stub service. It covers the deals list
 * with its sort spinner, search, paging and logout menu, the deals for one venue, and a new
 * customer who registers, redeems a deal and then finds it in My Deals. It also checks the detail
 * pagers for deals, events and careers. Before each test the last known GPS fix is set to the
 * Miami point from EventsTest, and each test sets or clears the stored customer id and rewards
 * number through MainActivity before building a screen, since those values decide whether the list
 * asks the user to register. fetch reads stub responses directly so Gson can build the model
 * extras a screen expects.
 */
package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tormeza.xtreme411.ClubsStoresTest.text;
import static com.tormeza.xtreme411.ClubsStoresTest.waitForRows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.tormeza.xtreme411.activities.CareerActivity;
import com.tormeza.xtreme411.activities.ClubStoreActivity;
import com.tormeza.xtreme411.activities.DealActivity;
import com.tormeza.xtreme411.activities.DealsActivity;
import com.tormeza.xtreme411.activities.EventActivity;
import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.activities.MyDealsActivity;
import com.tormeza.xtreme411.activities.RegisterCustomerActivity;
import com.tormeza.xtreme411.models.Career;
import com.tormeza.xtreme411.models.ClubAdultStore;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Deal;
import com.tormeza.xtreme411.models.Event;
import com.tormeza.xtreme411.models.WebserviceCareerResponse;
import com.tormeza.xtreme411.models.WebserviceClubAdultStoreResponse;
import com.tormeza.xtreme411.models.WebserviceDealResponse;
import com.tormeza.xtreme411.models.WebserviceEventResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DealsTest extends StubServiceTest {

    /**
     * Application context used for preferences, intents and the location service; reassigned
     * before every test.
     */
    private Context app;

    @Before
    public void fixInMiami() {
        app = RuntimeEnvironment.getApplication();
        // Sets the last known location rather than sending an update, so screens that read it at
        // start see the fix without waiting.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, EventsTest.miami());
    }

    @Test
    public void dealsListSortsSearchesPagesAndLogsOut() throws Exception {
        MainActivity.PutCustomerId(app, "1");
        MainActivity.PutRewardsNumber(app, "X411000001");
        DealsActivity deals = Robolectric.buildActivity(DealsActivity.class, new Intent(app, DealsActivity.class)).setup().get();
        assertNotNull(deals.getSupportActionBar());
        assertNull(shadowOf(deals).getNextStartedActivity());
        String first = waitForRequest("getDeals");
        // The first request sorts by distance and carries the customer id and the fix's
        // coordinates; only the latitude prefix is checked.
        assertTrue(first, first.contains("customerId=1&page=1&sortType=Distance") && first.contains("latitude=25.7617"));
        ListView list = deals.findViewById(android.R.id.list);
        waitForRows(deals, 5);
        View row = list.getChildAt(0);
        assertEquals("Free Entry Before 9", text(row, R.id.title));
        assertEquals("MON, TUE, WED, THU, FRI", text(row, R.id.interval));
        assertEquals("Club Neon", text(row, R.id.clubStore));
        assertEquals("0.0 miles away", text(row, R.id.distance));
        assertEquals("Pleasure Chest Boutique", text(list.getChildAt(1), R.id.clubStore));

        // Selecting row five, the last of page one, triggers page 2, which adds one deal for six
        // rows in all.
        list.setSelection(4);
        idle();
        assertTrue(waitForRequest("getDeals").contains("page=2"));
        waitForRows(deals, 6);
        assertEquals("VIP Table Discount", name(list, 5));

        ((Spinner) deals.findViewById(R.id.spinner)).setSelection(1, false);
        idle();
        assertTrue(waitForRequest("getDeals").contains("page=1&sortType=Date"));
        waitForRows(deals, 5);
        assertEquals("Birthday Special", name(list, 0));

        ((EditText) deals.findViewById(R.id.searchEditText)).setText("toys");
        // Calls the click handlers directly with a null view, so they must work without their View
        // argument.
        deals.searchClicked(null);
        assertTrue(waitForRequest("getDeals").contains("search=toys"));
        waitForRows(deals, 1);
        assertEquals("10% Off Toys", name(list, 0));
        deals.cancelClicked(null);
        assertFalse(waitForRequest("getDeals").contains("search="));
        waitForRows(deals, 5);

        // Menu.FIRST opens My Deals. Menu.FIRST + 1 logs out: the screen finishes and both stored
        // values read back as NOT FOUND.
        shadowOf(deals).clickMenuItem(Menu.FIRST);
        assertEquals(MyDealsActivity.class.getName(), shadowOf(deals).getNextStartedActivity().getComponent().getClassName());
        shadowOf(deals).clickMenuItem(Menu.FIRST + 1);
        assertTrue(deals.isFinishing());
        assertEquals("NOT FOUND", MainActivity.GetRewardsNumber(app));
        assertEquals("NOT FOUND", MainActivity.GetCustomerId(app));
    }

    @Test
    public void venueDealsShowWithoutSortSpinner() throws Exception {
        MainActivity.PutCustomerId(app, "1");
        MainActivity.PutRewardsNumber(app, "X411000001");
        // Builds the venue from the stub's own response for id 1, so the extra matches a real list
        // item.
        ClubAdultStore neon = new Gson().fromJson(fetch("getClubsAdultStores&id=1"), WebserviceClubAdultStoreResponse.class).getItems().get(0);
        DealsActivity deals = Robolectric.buildActivity(DealsActivity.class,
                new Intent(app, DealsActivity.class).putExtra(DealsActivity.EXTRA_CLUB_ADULT_STORE, neon)).setup().get();
        assertEquals(View.GONE, deals.findViewById(R.id.spinner).getVisibility());
        ListView list = deals.findViewById(android.R.id.list);
        waitForRows(deals, 1);
        assertEquals("Free Entry Before 9", text(list.getChildAt(0), R.id.title));
        assertEquals("Club Neon", text(list.getChildAt(0), R.id.clubStore));
    }

    @Test
    public void newCustomerRedeemsADealThatLeavesTheListAndShowsInMyDeals() throws Exception {
        // With both ids cleared, the deals screen asks for registration through
        // startActivityForResult while it still loads the list.
        MainActivity.PutCustomerId(app, null);
        MainActivity.PutRewardsNumber(app, null);
        ActivityController<DealsActivity> controller = Robolectric.buildActivity(DealsActivity.class, new Intent(app, DealsActivity.class)).setup();
        DealsActivity deals = controller.get();
        ListView list = deals.findViewById(android.R.id.list);
        waitForRows(deals, 5);
        ShadowActivity.IntentForResult asked = shadowOf(deals).getNextStartedActivityForResult();
        RegisterCustomerActivity register = Robolectric.buildActivity(RegisterCustomerActivity.class, asked.intent).setup().get();
        // The nano-time suffix gives each run a distinct address.
        String email = "redeem" + System.nanoTime() + "@example.com";
        ((EditText) register.findViewById(R.id.editTextFirstName)).setText("Rita");
        ((EditText) register.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) register.findViewById(R.id.editTextPassword)).setText("secret");
        register.findViewById(R.id.button8).performClick();
        assertTrue(waitForRequest("registerCustomerAccount").contains("email=" + email + "&password=secret"));
        waitForFinish(register);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        String customerId = MainActivity.GetCustomerId(app);
        String rewards = MainActivity.GetRewardsNumber(app);
        assertTrue(rewards, rewards.startsWith("X411") && !customerId.equals("NOT FOUND"));
        // The result is delivered between pause and resume, as the platform orders it, and the
        // resume then checks which listed deals can no longer be redeemed.
        controller.pause();
        shadowOf(deals).receiveResult(asked.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertFalse(deals.isFinishing());
        waitForRequest("getUnredeemableDealIds");

        list.performItemClick(list.getChildAt(0), 0, 1);
        DealActivity deal = Robolectric.buildActivity(DealActivity.class, shadowOf(deals).getNextStartedActivity()).setup().get();
        CareersTest.assertPageImagesResized(deal);
        assertEquals(name(list, 0), deal.getTitle().toString());
        // The pager starts on the tapped deal with no left arrow. Right, right, left lands on the
        // second deal, whose name becomes the title.
        assertEquals(View.GONE, deal.findViewById(R.id.leftArrow).getVisibility());
        deal.findViewById(R.id.rightArrow).performClick();
        deal.findViewById(R.id.rightArrow).performClick();
        deal.findViewById(R.id.leftArrow).performClick();
        Deal current = (Deal) list.getAdapter().getItem(1);
        assertEquals(current.getName(), deal.getTitle().toString());
        assertEquals(View.VISIBLE, deal.findViewById(R.id.leftArrow).getVisibility());

        idle();
        AppStartTest.findWithText(deal.getWindow().getDecorView(), "Redeem").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String redeem = waitForRequest("redeemDeal");
        // Redemption is a POST carrying the customer id, rewards number and the shown deal's id.
        assertTrue(redeem, redeem.startsWith("POST") && redeem.contains("customerId=" + customerId + "&rewardsNumber=" + rewards + "&dealId=" + current.getId()));
        waitForToast("Deal was redeemed");
        // Redeeming the same deal a second time is refused, which shows a different toast.
        AppStartTest.findWithText(deal.getWindow().getDecorView(), "Redeem").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitForRequest("redeemDeal").contains("&dealId=" + current.getId()));
        waitForToast("Unable to redeem deal");

        // Menu item 1 opens the detail screen of the deal's venue.
        shadowOf(deal).clickMenuItem(1);
        Intent venue = shadowOf(deal).getNextStartedActivity();
        assertEquals(ClubStoreActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals(current.getClubAdultStoreId(), ((ClubAdultStore) venue.getParcelableExtra(ClubStoreActivity.EXTRA_CLUB_STORE)).getId());

        // Wraps the adapter's deals in a list that records the thread of every remove. The
        // assertion below then proves the redeemed deal is dropped exactly once, on the test's
        // main thread.
        DealsListAdapter adapter = (DealsListAdapter) list.getAdapter();
        final List<Thread> changedOn = new ArrayList<Thread>();
        adapter.setDeals(new ArrayList<Deal>(adapter.getDeals()) {
            @Override
            public Deal remove(int index) {
                changedOn.add(Thread.currentThread());
                return super.remove(index);
            }
        });
        controller.pause().resume();
        // Resuming repeats the check with every listed id, including the redeemed one, and the
        // list shrinks to four rows without it.
        String check = waitForRequest("getUnredeemableDealIds");
        assertTrue(check, check.contains("dealIds[]=" + current.getId()));
        waitForRows(deals, 4);
        assertEquals(Arrays.asList(Thread.currentThread()), changedOn);
        for (int i = 0; i < 4; i++) {
            assertFalse(current.getName().equals(name(list, i)));
        }

        shadowOf(deals).clickMenuItem(Menu.FIRST);
        MyDealsActivity myDeals = Robolectric.buildActivity(MyDealsActivity.class, shadowOf(deals).getNextStartedActivity()).setup().get();
        assertEquals("Xtreme411 " + rewards, myDeals.getTitle().toString());
        assertTrue(waitForRequest("getDealRedemptions").contains("customerId=" + customerId));
        ListView redeemed = myDeals.findViewById(android.R.id.list);
        waitForRows(myDeals, 1);
        assertEquals(current.getName(), text(redeemed.getChildAt(0), R.id.title));
        // The Redeemed label uses today's date as E MMM d, so redemption and this check are
        // assumed to fall on the same day.
        assertEquals("Redeemed " + DateFormat.format("E MMM d", new Date()), text(redeemed.getChildAt(0), R.id.distance));
    }

    @Test
    public void notNowFailedCheckEnterAndSearchOverAPendingLoadListEachDealOnce() throws Exception {
        MainActivity.PutCustomerId(app, "1");
        MainActivity.PutRewardsNumber(app, "X411000001");
        EventsTest.noLocation();
        ActivityController<DealsActivity> controller = Robolectric.buildActivity(DealsActivity.class, new Intent(app, DealsActivity.class)).setup();
        DealsActivity deals = controller.get();
        load(deals, "getDeals");
        EventsTest.notNow();
        assertTrue(load(deals, "getDeals").contains("page=1"));
        assertEquals(5, ((ListView) deals.findViewById(android.R.id.list)).getAdapter().getCount());

        // Points the site at a path under the stub so the redeemability check fails. The property
        // is restored right after so later requests reach the stub again.
        System.setProperty(Constants.LOCAL_SITE_PROPERTY, "127.0.0.1:" + service.getPort() + "/gone");
        controller.pause().resume();
        load(deals, "getUnredeemableDealIds");
        System.setProperty(Constants.LOCAL_SITE_PROPERTY, "127.0.0.1:" + service.getPort());

        assertEquals(1, EventsTest.pressEnter(deals, "getDeals"));
        assertEquals(1, EventsTest.searchOverPendingSearch(deals, "", "toys"));
    }

    @Test
    public void pagersStartOnTheFirstItemWhenTheirItemIsNotListed() throws Exception {
        List<Deal> listed = new Gson().fromJson(fetch("getDeals"), WebserviceDealResponse.class).getItems();
        DealActivity deal = Robolectric.buildActivity(DealActivity.class, new Intent(app, DealActivity.class)
                .putExtra(DealActivity.EXTRA_DEAL, listed.get(0))
                .putParcelableArrayListExtra("EXTRA_DEALS", new ArrayList<Deal>(listed.subList(1, 3)))).setup().get();
        assertEquals(listed.get(1).getName(), deal.getTitle().toString());
        List<Event> events = new Gson().fromJson(fetch("getEvents"), WebserviceEventResponse.class).getItems();
        EventActivity event = Robolectric.buildActivity(EventActivity.class, new Intent(app, EventActivity.class)
                .putExtra(EventActivity.EXTRA_EVENT, events.get(0))
                .putParcelableArrayListExtra("EXTRA_EVENTS", new ArrayList<Event>(events.subList(1, 3)))).setup().get();
        assertEquals(events.get(1).getName(), event.getTitle().toString());
        List<Career> careers = new Gson().fromJson(fetch("getCareers"), WebserviceCareerResponse.class).getItems();
        CareerActivity career = Robolectric.buildActivity(CareerActivity.class, new Intent(app, CareerActivity.class)
                .putExtra(CareerActivity.EXTRA_CAREER, careers.get(0))
                .putParcelableArrayListExtra("EXTRA_CAREERs", new ArrayList<Career>(careers.subList(1, 3)))).setup().get();
        assertEquals(careers.get(1).getName(), career.getTitle().toString());
    }

    static String fetch(String method) throws Exception {
        // The \A delimiter makes Scanner return the whole body as one token. The result is the
        // text between the first CDATA opening and the last closing marker, where 9 is the length
        // of <![CDATA[.
        String xml = new Scanner(new URL(Constants.WebsiteRestUrl() + "?method=" + method).openStream(), "UTF-8").useDelimiter("\\A").next();
        return xml.substring(xml.indexOf("<![CDATA[") + 9, xml.lastIndexOf("]]>"));
    }

    /**
     * Waits until the activity reports finishing, as it does after calling finish().
     */
    static void waitForFinish(final Activity activity) throws Exception {
        waitFor("finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Waits until the most recent toast shows exactly this text; an earlier toast with the same
     * text would satisfy it at once.
     */
    static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the item to Deal, so it only suits deal lists.
     */
    private static String name(ListView list, int position) {
        return ((Deal) list.getAdapter().getItem(position)).getName();
    }
}
