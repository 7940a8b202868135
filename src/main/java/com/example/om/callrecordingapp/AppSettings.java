/*
 * Reads the app's switches, cleanup interval and whitelist from the default shared preferences,
 * the same store the settings screen writes to. Each getInstance call builds a new wrapper over
 * that store and nothing is cached, so every read sees the latest saved value.
 */
package com.example.om.callrecordingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;
import java.util.HashSet;

public class AppSettings {

    public enum CleanupInterval { NEVER, DAILY, THREE_DAYS, WEEKLY, MONTHLY, QUARTERLY, YEARLY }

    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    public boolean isEnabled() {
        return preferences.getBoolean("enabled", true);
    }

    public boolean isRecordIncoming() {
        return preferences.getBoolean("record_incoming", true);
    }

    public boolean isRecordOutgoing() {
        return preferences.getBoolean("record_outgoing", true);
    }

    public CleanupInterval getCleanupInterval() {
        // valueOf throws IllegalArgumentException if the stored text is not one of the enum names.
        // When nothing is stored, the default is MONTHLY.
        return CleanupInterval.valueOf(preferences.getString("cleanup_interval", CleanupInterval.MONTHLY.name()));
    }

    public Set<String> getWhiteList() {
        // Returns a copy, so callers can change the set and hand it back to setWhiteList.
        return new HashSet<String>(preferences.getStringSet("whitelist", new HashSet<String>()));
    }

    public void setWhiteList(Set<String> numbers) {
        preferences.edit().putStringSet("whitelist", numbers).apply();
    }
}
