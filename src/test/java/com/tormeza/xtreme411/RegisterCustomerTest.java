/*
 * Tests for RegisterCustomerActivity, which the deals screens start for a result when no customer
 * is stored. A successful login stores the customer id and rewards number, returns RESULT_OK, and
 * leaves the deals list open. A failed login or registration, against the stub or against a port
 * with nothing listening, shows a toast and keeps every control enabled. Back returns
 * RESULT_CANCELED, and either caller then finishes. openFrom must run before returnResult, because
 * it records the caller and its request.
 */
package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.tormeza.xtreme411.activities.DealActivity;
import com.tormeza.xtreme411.activities.DealsActivity;
import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.activities.RegisterCustomerActivity;
import com.tormeza.xtreme411.models.Constants;
import com.tormeza.xtreme411.models.Deal;
import com.tormeza.xtreme411.models.WebserviceDealResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RegisterCustomerTest extends StubServiceTest {

    private Context app;
    private Activity caller;
    /**
     * The caller's request for a result, kept so that returnResult can answer it.
     */
    private ShadowActivity.IntentForResult asked;

    @Before
    public void noCustomer() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.PutCustomerId(app, null);
        MainActivity.PutRewardsNumber(app, null);
    }

    private RegisterCustomerActivity openFrom(Activity activity) {
        caller = activity;
        // Setting up a deals screen with no customer stored should already have started the
        // registration screen for a result.
        asked = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(RegisterCustomerActivity.class.getName(), asked.intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterCustomerActivity.class, asked.intent).setup().get();
    }

    private RegisterCustomerActivity openFromDeals() {
        return openFrom(Robolectric.buildActivity(DealsActivity.class, new Intent(app, DealsActivity.class)).setup().get());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void returnResult(RegisterCustomerActivity register) {
        // Only the result code is passed back, with no data, into the caller's result handling.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(register).getResultCode(), null);
    }

    @Test
    public void loginStoresTheCustomerAndKeepsDealsOpen() throws Exception {
        RegisterCustomerActivity register = openFromDeals();
        type(register, R.id.editTextLoginEmail, "demo@example.com");
        type(register, R.id.editTextLoginPassword, "demo1234");
        register.findViewById(R.id.button9).performClick();
        // The login button is disabled while its request is in flight.
        assertFalse(register.findViewById(R.id.button9).isEnabled());
        String login = waitForRequest("loginCustomerAccount");
        assertTrue(login, login.startsWith("POST") && login.contains("email=demo@example.com&password=demo1234"));
        // The stub's login answer supplies customer id 1 and the rewards number; both must be
        // stored before the screen finishes.
        DealsTest.waitForFinish(register);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("1", MainActivity.GetCustomerId(app));
        assertEquals("X411000001", MainActivity.GetRewardsNumber(app));
        assertEquals("You have been logged in", ShadowToast.getTextOfLatestToast());
        returnResult(register);
        assertFalse(caller.isFinishing());
    }

    @Test
    public void failedLoginOrRegistrationShowsToastAndKeepsTheForm() throws Exception {
        RegisterCustomerActivity register = openFromDeals();
        type(register, R.id.editTextLoginEmail, "demo@example.com");
        type(register, R.id.editTextLoginPassword, "wrong");
        type(register, R.id.editTextFirstName, "Dora");
        type(register, R.id.editTextEmail, "demo@example.com");
        type(register, R.id.editTextPassword, "other");
        int port;
        // Port 0 picks a free port, and closing the socket leaves that port with no listener for
        // the second round.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The first round uses the stub site, where these credentials fail; the second uses the
        // closed port, where the connection fails. Both must end in the same toast and leave the
        // form usable.
        for (String site : new String[]{System.getProperty(Constants.LOCAL_SITE_PROPERTY), "127.0.0.1:" + port}) {
            System.setProperty(Constants.LOCAL_SITE_PROPERTY, site);
            for (int button : new int[]{R.id.button9, R.id.button8}) {
                // button9 logs in and button8 registers, as the expected toasts show.
                String toast = button == R.id.button9 ? "Unable to log into account" : "Unable to create account";
                // Toasts are reset so that waitForToast can only match the one from this click.
                ShadowToast.reset();
                register.findViewById(button).performClick();
                DealsTest.waitForToast(toast);
                assertTrue(site + toast, register.findViewById(R.id.button8).isEnabled() && register.findViewById(R.id.button9).isEnabled()
                        && register.findViewById(R.id.editTextLoginEmail).isEnabled());
                assertFalse(register.isFinishing());
                // With nothing stored, the rewards number reads "NOT FOUND", and a failure must
                // not store anything.
                assertEquals("NOT FOUND", MainActivity.GetRewardsNumber(app));
            }
        }
    }

    @Test
    public void backCancelsAndClosesTheDealScreens() throws Exception {
        RegisterCustomerActivity register = openFromDeals();
        // Back cancels the screen, and the cancelled result makes the deals list finish as well.
        register.onBackPressed();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
        returnResult(register);
        assertTrue(caller.isFinishing());

        // The stub's answer for deal 3 is parsed into a one-item list, and that single deal is
        // passed both as the open deal and as the list.
        ArrayList<Deal> one = new ArrayList<Deal>(new Gson().fromJson(DealsTest.fetch("getDeals&id=3"), WebserviceDealResponse.class).getItems());
        register = openFrom(Robolectric.buildActivity(DealActivity.class, new Intent(app, DealActivity.class)
                .putExtra("EXTRA_DEAL", one.get(0)).putParcelableArrayListExtra("EXTRA_DEALS", one)).setup().get());
        assertEquals("VIP Table Discount", caller.getTitle().toString());
        register.onBackPressed();
        returnResult(register);
        assertTrue(caller.isFinishing());
    }
}
