/*
 * Shows the splash layout, then after SPLASH_TIME milliseconds starts MainActivity and finishes
 * itself.
 */
package com.example.om.callrecordingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.kmstudio.call.recorder.R;

public class SplashActivity extends Activity {

    /**
     * 1500 ms; the start test idles the main looper for two seconds to get past it.
     */
    private static final int SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return to it.
                finish();
            }
        }, SPLASH_TIME);
    }
}
