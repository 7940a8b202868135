/*
 * Records phone calls to files through one shared PhoneStateListener. A RINGING state remembers
 * the caller's number, OFFHOOK starts a MediaRecorder, and IDLE stops it, stores a Recording row
 * and broadcasts RECORDINGS_CHANGED locally so open lists reload. Outgoing calls get no RINGING
 * state, so setOutgoingNumber must be called before the phone goes off-hook to give the recording
 * its number.
 */
package com.example.om.callrecordingapp;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

public class CallMonitor extends PhoneStateListener {

    /**
     * Package-visible so tests can drop it. isEnabled reports whether any getInstance call has
     * created it.
     */
    static CallMonitor instance;

    private final Context context;
    private MediaRecorder recorder;
    private String number;
    private String path;

    private CallMonitor(Context context) {
        // Holding the application context keeps this long-lived object from pinning a caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static boolean isEnabled() {
        return instance != null;
    }

    public static synchronized CallMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new CallMonitor(context);
        }
        return instance;
    }

    public void setOutgoingNumber(String number) {
        this.number = number;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                number = incomingNumber;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                startRecording();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                stopRecording();
                break;
        }
    }

    private void startRecording() {
        // Returns early if a recording is already running, so a second OFFHOOK does not start
        // another one. It also returns early if the number is whitelisted; a null number is never
        // on the whitelist.
        if (recorder != null || AppSettings.getInstance(context).getWhiteList().contains(number)) {
            return;
        }
        File dir = new File(context.getFilesDir(), "recordings");
        dir.mkdirs();
        // Files go to files/recordings under the name call_<millis>.3gp, so each call gets its own
        // file.
        path = new File(dir, "call_" + System.currentTimeMillis() + ".3gp").getPath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            // The setters follow the order MediaRecorder requires: source, then format, then
            // encoder and output file, then prepare and start.
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(CallMonitor.class.getSimpleName(), "Cannot record the call", e);
            // On any failure the recorder is released and cleared, so the following IDLE finds
            // nothing to stop and saves no row.
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            // stop throws a RuntimeException when too little audio was captured. The error is
            // logged, and the recorder is still released and the row still saved.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(CallMonitor.class.getSimpleName(), "Recording stopped too early", e);
        }
        recorder.release();
        recorder = null;
        new Recording(number, Calendar.getInstance(), path).save(context);
        // Cleared so the next call cannot inherit this caller's number.
        number = null;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Actions.RECORDINGS_CHANGED));
    }
}
