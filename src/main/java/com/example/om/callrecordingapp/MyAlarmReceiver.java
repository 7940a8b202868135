/*
 * Schedules, cancels and handles a roughly daily repeating alarm that triggers CleanupService.
 * scheduleDaily and cancelAlarm build the same broadcast PendingIntent, with request code 0 aimed
 * at this receiver, so the cancel matches the scheduled alarm. onReceive runs on each alarm and
 * starts a cleanup pass.
 */
package com.example.om.callrecordingapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyAlarmReceiver extends BroadcastReceiver {

    public static void scheduleDaily(Context context) {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Cancelling first replaces any alarm already set with the same PendingIntent, so calling
        // this again does not stack alarms.
        manager.cancel(pendingIntent);
        // ELAPSED_REALTIME counts from boot and does not wake the device; the first trigger time
        // is INTERVAL_DAY after boot, and later alarms follow at inexact daily intervals.
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        manager.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service's running flag stops an alarm that arrives during an unfinished pass from
        // starting a second one.
        CleanupService.startCleanup(context);
    }
}
