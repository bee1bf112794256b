/*
 * Tests for LocationUpdateService, which reports the device's location through a registerPush
 * request. In the first test, a package-replaced broadcast arms a daily wake-up alarm. Firing that
 * alarm starts the service, which sends the last-known fix with the stored registration id, the
 * device uid and the app version. In the second test, the clock is moved forward so the last-known
 * fix is stale, and the service asks for a fresh update instead. Without a stored registration id
 * the service removes its listener without sending, and once an id is stored exactly one push is
 * sent for the device.
 */
package com.tormeza.xtreme411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.text.format.DateUtils;

import com.tormeza.xtreme411.activities.MainActivity;
import com.tormeza.xtreme411.services.LocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdateTest extends StubServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void upgradeArmsDailyAlarmThatSendsFixWithStoredId() throws Exception {
        // The device uid, registration id and fix are all stored before the broadcast so that the
        // request built from them can be checked field by field.
        MainActivity.PutUniqueDeviceId(app, "update-device");
        storeRegistrationId("update-reg-id");
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, ClubsStoresTest.fix(40.71, -74.0));

        // The broadcast stands in for an app upgrade; idling the main looper lets the receiver run
        // and arm the alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(DateUtils.DAY_IN_MILLIS, alarm.getIntervalMs());

        // Firing the alarm sends its pending intent, which should start LocationUpdateService;
        // that intent is then run through a built service with start id 1.
        shadowOf(alarmManager).fireAlarm(alarm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);

        String request = waitForRequest("registerPush");
        for (String field : new String[]{"latitude=40.71", "longitude=-74.0", "devicetoken=update-reg-id", "deviceuid=update-device", "appversion=1"}) {
            assertTrue(field + " in " + request, request.contains(field));
        }
    }

    @Test
    public void staleFixWaitsForUpdateAndNoRegistrationSendsNothing() throws Exception {
        MainActivity.PutUniqueDeviceId(app, "stale-device");
        LocationManager lm = locationManager();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, ClubsStoresTest.fix(30.27, -97.74));
        // With no registration id stored, the service handles the start and stops itself with
        // start id 1.
        final ShadowService unregistered = shadowOf(startService());
        waitFor("the intent to be handled", () -> unregistered.getStopSelfId() == 1);

        // The clock moves forward 25 hours, so the stored fix is old enough that the service
        // requests a new location update instead of using it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
        startService();
        waitFor("a location request", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).simulateLocation(ClubsStoresTest.fix(32.78, -96.8));
        // The update arrives, but with no registration id the service sends nothing and still
        // removes its listener.
        waitFor("the unregistered listener to be removed", () -> shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // Moving the clock forward again also ages the fix delivered in the previous round, so the
        // service has to listen again.
        storeRegistrationId("stale-reg-id");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
        startService();
        waitFor("a location request", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).simulateLocation(ClubsStoresTest.fix(32.78, -96.8));
        String request = waitForRequest("registerPush");
        // The request carries the freshly simulated fix, not the older last-known one.
        assertTrue(request, request.contains("latitude=32.78&longitude=-96.8&"));
        assertTrue(request, request.contains("devicetoken=stale-reg-id"));
        waitFor("the listener to be removed", () -> shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Requests are narrowed to this device's uid; across three service starts only the
        // registered run may have sent a push.
        List<String> pushes = service.getRequests();
        pushes.removeIf(r -> !r.contains("deviceuid=stale-device"));
        assertEquals(1, pushes.size());
    }

    private LocationUpdateService startService() {
        return Robolectric.buildService(LocationUpdateService.class, new Intent(app, LocationUpdateService.class)).create().startCommand(0, 1).get();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The registration id is stored together with the current app version under the preference
     * keys MainActivity defines, so the service finds it.
     */
    private void storeRegistrationId(String id) {
        MainActivity.getGCMPreferences(app).edit().putString(MainActivity.GCM_PROPERTY_REG_ID, id)
                .putInt(MainActivity.GCM_PROPERTY_APP_VERSION, MainActivity.getAppVersion(app)).commit();
    }
}
