/*
 * Intent action names that are broadcast locally when the stored recordings or the favourite flags
 * change.
 */
package com.example.om.callrecordingapp;

public class Actions {
    public static final String RECORDINGS_CHANGED = "com.example.om.callrecordingapp.RECORDINGS_CHANGED";
    public static final String FAVOURITES_CHANGED = "com.example.om.callrecordingapp.FAVOURITES_CHANGED";
}
