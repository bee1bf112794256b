/*
 * Answers a broadcast by scheduling LocationUpdateService to run about once a day. Any alarm for
 * that service is cancelled first and then registered again. Other code can call the static
 * SetupAlarm to make the same schedule without a broadcast.
 */
package com.tormeza.xtreme411.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.tormeza.xtreme411.services.LocationUpdateService;

public class OnUpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = "OnUpgradeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "On Receive");

        SetupAlarm(context);
    }

    public static void SetupAlarm(Context context) {
        Intent updateServiceIntent = new Intent(context, LocationUpdateService.class);
        // Request code 0 and the same explicit service Intent give a PendingIntent equal to one
        // made on an earlier call, which is what lets cancel below find the earlier alarm.
        PendingIntent pendingUpdateIntent = PendingIntent.getService(context, 0, updateServiceIntent, 0);

        // Cancel alarms
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clearing the earlier alarm first means repeated calls leave one schedule, not several.
        alarm.cancel(pendingUpdateIntent);

        // Wake up the device to fire the alarm, and every 24 hours after
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, 30L * DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, pendingUpdateIntent);
    }
}
