/*
 * Runs MainActivity from the launcher intent against the stub service and checks the registerPush
 * traffic it causes. The checks cover the sent fields, the stored app version, the daily alarm,
 * the screen-view hit and re-registration on a version bump, plus the no-provider dialog path and
 * a fix found after start. Every registerPush check goes through waitForRequest, whose mark
 * advances past each request it returns, so the calls consume requests in order.
 */
package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.services.LocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends StubServiceTest {

    @Test
    public void startRegistersPushOncePerAppVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Replaces the base class's "robolectric-device" ID so GetUniqueDeviceId and the deviceuid
        // field can be checked against a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.76);
        fix.setLongitude(-95.37);
        // A last known GPS fix set before start is what puts latitude=29.76 and longitude=-95.37
        // into the first request.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The GCM stub answers a new random UUID on every register call, so equal ids across
        // starts show that no new registration took place.
        String first = startAndSettle();
        assertEquals("start-device", MainActivity.GetUniqueDeviceId(app));
        Map<String, ?> stored = MainActivity.getGCMPreferences(app).getAll();
        assertEquals(MainActivity.getAppVersion(app), stored.get(MainActivity.GCM_PROPERTY_APP_VERSION));
        // Blocks, running the main looper, until a registerPush carrying this token arrives, and
        // fails after the base class's 15 s timeout otherwise.
        String sent = sentWith(first);
        for (String field : new String[]{"latitude=29.76", "longitude=-95.37", "appname=Xtreme411", "appversion=1",
                "deviceuid=start-device", "devicename=Android", "deviceversion=" + Build.VERSION.SDK_INT, "pushbadge=enabled"}) {
            assertTrue(field + " in " + sent, sent.contains(field));
        }

        // The repeating interval must be one day, and the PendingIntent must target
        // LocationUpdateService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(DateUtils.DAY_IN_MILLIS, alarm.getIntervalMs());
        assertEquals(LocationUpdateService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The last hit in the tracker stub is the most recent one sent.
        Map<String, String> hit = tracker().getHits().get(tracker().getHits().size() - 1);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("Main", hit.get("&cd"));

        // A second start with an unchanged versionCode must keep the stored id.
        assertEquals(first, startAndSettle());
        // Even without a new id, this start is expected to send another registerPush with the same
        // token.
        sentWith(first);

        // Raising versionCode to 2 makes the stored version stale, so the next start must register
        // again, giving a new UUID and appversion=2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        String upgraded = startAndSettle();
        assertNotEquals(first, upgraded);
        assertTrue(sentWith(upgraded).contains("appversion=2"));
        assertEquals(2, MainActivity.getGCMPreferences(app).getInt(MainActivity.GCM_PROPERTY_APP_VERSION, 0));
    }

    @Test
    public void withoutLocationProviderNotNowRegistersWithoutFix() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled there is no fix, and the app shows its "Enable GPS" dialog.
        for (String provider : new String[]{"gps", "network", "passive"}) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable GPS", shadowOf(dialog).getTitle().toString());
        // Declining the dialog; the looper idle runs the click and the dismissal it queues.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        drainAsyncTasks();
        String id = MainActivity.getGcmRegistrationId(app);
        assertFalse(id.isEmpty());
        // With no fix, the request for this id must carry no latitude field.
        assertFalse(sentWith(id).contains("latitude"));
    }

    @Test
    public void fixFoundAfterStartIsSent() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.45);
        fix.setLongitude(-112.07);
        // Delivers the fix to listeners the activity registered during setup.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        String request;
        // Skips earlier registerPush requests, such as the one sent before the fix, until one
        // carries these coordinates. The trailing "&" keeps a longer longitude from matching.
        do {
            request = waitForRequest("registerPush");
        } while (!request.contains("latitude=33.45&longitude=-112.07&"));
    }

    private String startAndSettle() throws Exception {
        // After setup, pause() is run before the queued background work is drained.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().pause();
        drainAsyncTasks();
        return MainActivity.getGcmRegistrationId(RuntimeEnvironment.getApplication());
    }

    /** Waits until the tasks queued on AsyncTask's serial executor so far have run. */
    static void drainAsyncTasks() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this countdown runs
        // only after every task queued before it. Tasks those tasks queue later are not covered.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    /** Waits for a registerPush request carrying the registration id and returns it. */
    private String sentWith(String registrationId) throws Exception {
        while (true) {
            String request = waitForRequest("registerPush");
            // The trailing "&" stops one token from matching a longer token that begins with it.
            if (request.contains("devicetoken=" + registrationId + "&")) {
                return request;
            }
        }
    }
}
