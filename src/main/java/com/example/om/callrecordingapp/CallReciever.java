/*
 * Turns call-state listening on or off in response to broadcasts, according to the app settings.
 * When recording is enabled and the call's direction is allowed, it registers the shared
 * CallMonitor with the system TelephonyManager for call-state changes. An outgoing-call broadcast
 * first hands the dialled number to CallMonitor. Whenever the settings rule a call out, it
 * unregisters the monitor instead.
 */
package com.example.om.callrecordingapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallReciever extends BroadcastReceiver {

    /**
     * Static, so every receiver instance shares it; it is fetched lazily in onReceive the first
     * time listening is needed.
     */
    static TelephonyManager telephonyManager;

    private void stopCallListening() {
        // Unregistering only happens once a manager has been cached and CallMonitor reports itself
        // enabled; otherwise this does nothing.
        if ((telephonyManager != null) && CallMonitor.isEnabled()) {
            telephonyManager.listen(CallMonitor.getInstance(null), PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!AppSettings.getInstance(context).isEnabled()) {
            stopCallListening();
            return;
        }

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            if (!AppSettings.getInstance(context).isRecordOutgoing()) {
                stopCallListening();
                return;
            }
            // The number is stored on the monitor before it is registered, so it is already there
            // when the call-state change arrives.
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            CallMonitor.getInstance(context).setOutgoingNumber(phoneNumber);
        } else if (!AppSettings.getInstance(context).isRecordIncoming()) {
            stopCallListening();
            return;
        }

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager != null) {
            telephonyManager.listen(CallMonitor.getInstance(context), PhoneStateListener.LISTEN_CALL_STATE);
        }


    }
}
