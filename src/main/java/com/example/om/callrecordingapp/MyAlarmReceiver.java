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
        manager.cancel(pendingIntent);
        int MILLI_TRIGGER_TIME = 1 * 24 * 60 * 60 * 1000;  // One day in milliseconds
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, MILLI_TRIGGER_TIME, MILLI_TRIGGER_TIME, pendingIntent);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        manager.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CleanupService.startCleanup(context);
    }
}
