/*
 * Process-wide flags and a logo URL list kept in static fields, shared by every caller.
 */
package com.example.om.callrecordingapp;

import java.util.ArrayList;

public class AppState {
    public static boolean firstRun = true;
    public static boolean needsReload = true;
    public static ArrayList<String> logoUrls = new ArrayList<String>();
}
