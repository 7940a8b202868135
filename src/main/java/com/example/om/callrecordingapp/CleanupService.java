/*
 * Deletes old, non-favourite recordings on a worker thread, using the age limit chosen in
 * AppSettings. startCleanup sends the service an intent. onStartCommand starts at most one pass at
 * a time, guarded by the running flag. The pass maps the interval to a day count and deletes every
 * older recording through RecordingDatabase. If anything was removed, it sends a local
 * RECORDINGS_CHANGED broadcast, and it stops the service when done.
 */
package com.example.om.callrecordingapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CleanupService extends Service {

    /**
     * True while a cleanup thread is working; later start commands that arrive in that time start
     * no second pass.
     */
    AtomicBoolean running = new AtomicBoolean();

    /**
     * Converts the millisecond gap to whole days, rounding down, so 47 hours gives 1 and a
     * negative gap gives zero or less.
     */
    private long daysBetween(Calendar startDate, Calendar endDate) {
        long millis = endDate.getTimeInMillis() - startDate.getTimeInMillis();
        return TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
    }

    public static void startCleanup(Context context) {
        Intent service = new Intent(context, CleanupService.class);
        service.setAction("com.example.om.callrecordingapp.ACTION_CLEAN_UP");
        context.startService(service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Returning START_REDELIVER_INTENT below asks the system to redeliver the intent if the
        // process is killed before the service stops.
        if (!running.get()) {
            running.set(true);
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        AppSettings.CleanupInterval interval = AppSettings.getInstance(getApplicationContext()).getCleanupInterval();
                        // The early return still runs the finally block, so the flag is cleared
                        // and the service stops even when cleanup is switched off.
                        if (interval == AppSettings.CleanupInterval.NEVER) {
                            return;
                        }

                        // Days a recording may age before it is deleted; MONTHLY is counted as 31
                        // days and QUARTERLY as 92.
                        int days = 0;
                        switch (interval) {
                            case DAILY:
                                days = 1;
                                break;
                            case THREE_DAYS:
                                days = 3;
                                break;
                            case WEEKLY:
                                days = 7;
                                break;
                            case MONTHLY:
                                days = 31;
                                break;
                            case QUARTERLY:
                                days = 92;
                                break;
                            case YEARLY:
                                days = 365;
                                break;
                        }

                        Calendar today = GregorianCalendar.getInstance();
                        RecordingDatabase db = RecordingDatabase.getInstance(getApplicationContext());
                        boolean needsReload = false;
                        for (Recording r : db.getAll()) {
                            // Favourites are never deleted, whatever their age.
                            if (r.isFavourite()) continue;

                            Calendar recordingDate = r.getDate();
                            long diff = daysBetween(recordingDate, today);
                            // With WEEKLY (7 days), a recording 7 days and 2 hours old gives diff
                            // 7 and is deleted, while one 6 days and 23 hours old gives 6 and is
                            // kept.
                            if (diff >= days) {
                                db.deleteRecording(r.getId());
                                needsReload = true;
                            }

                        }

                        // Listeners are notified only when at least one recording was actually
                        // deleted.
                        if (needsReload) {
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Actions.RECORDINGS_CHANGED));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on success, on the NEVER early return, and on any exception, so the
                        // flag is reset before the service stops itself.
                        running.set(false);
                        stopSelf();
                    }
                }
            };

            new Thread(run).start();
        }
        return Service.START_REDELIVER_INTENT;
    }
}
