/*
 * Only logs each tracked app locally.
 */
package com.example.om.callrecordingapp;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only logs what the app reports.
 */
public class Analytics {

    public static void track(Context context, String appId, String appName) {
        Log.i("Analytics", "track " + appId + " (" + appName + ") from " + context.getPackageName());
    }
}
