/*
 * Shows the preference screen defined in the preferences XML. Its entries save into the default
 * shared preferences that AppSettings reads.
 */
package com.example.om.callrecordingapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.kmstudio.call.recorder.R;

public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
