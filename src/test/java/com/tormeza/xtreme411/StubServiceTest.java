package com.tormeza.xtreme411;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.tormeza.xtreme411.models.Constants;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import webservice.StubWebService;

/**
 * Base of the tests that run the app against the stub web service: starts it once on a free
 * loopback port, points Constants at it, and waits on the app's background work.
 */
public abstract class StubServiceTest {

    protected static StubWebService service;
    private int requestMark;

    @Before
    public void pointAppAtStubService() throws Exception {
        if (service == null) {
            service = StubWebService.start(0);
        }
        System.setProperty(Constants.LOCAL_SITE_PROPERTY, "127.0.0.1:" + service.getPort());
        requestMark = service.getRequests().size();
        // A device has an ANDROID_ID; Robolectric's host starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
    }

    /** The requests the service received since this test began. */
    protected List<String> requests() {
        List<String> all = service.getRequests();
        return new ArrayList<String>(all.subList(requestMark, all.size()));
    }

    /** Waits for the next request of the given method and returns it; later ones are left. */
    protected String waitForRequest(final String method) throws Exception {
        final String[] found = new String[1];
        waitFor("a " + method + " request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> all = service.getRequests();
                for (int i = requestMark; i < all.size(); i++) {
                    if (all.get(i).contains("method=" + method)) {
                        found[0] = all.get(i);
                        requestMark = i + 1;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for the next request of the method and for the screen to take its answer. */
    protected String load(final Activity activity, String method) throws Exception {
        String request = waitForRequest(method);
        waitFor(method + " answer", () -> activity.findViewById(R.id.progressBarContainer).getVisibility() == View.GONE);
        return request;
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Tracker tracker() {
        return ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getDefaultTracker();
    }
}
