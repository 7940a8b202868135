/*
 * Brings the cleanup alarm in line with the stored cleanup interval: it is cancelled for NEVER and
 * otherwise scheduled daily.
 */
package com.example.om.callrecordingapp;

import android.content.Context;

public class AppInitializer {

    public static void start(Context context) {
        if (AppSettings.getInstance(context).getCleanupInterval() == AppSettings.CleanupInterval.NEVER) {
            MyAlarmReceiver.cancelAlarm(context);
        } else {
            MyAlarmReceiver.scheduleDaily(context);
        }
    }
}
