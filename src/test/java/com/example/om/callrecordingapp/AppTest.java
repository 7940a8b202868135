/*
 * Runs the app end to end under Robolectric: activities, fragments, the call listener, the cleanup
 * service and the more-apps screen. Before each test the static singletons and AppState flags are
 * reset, so every test opens the database and monitor against its own application. After each test
 * the database is closed and any local server is stopped. Helpers build activities, store
 * recordings backed by real temporary files, drive the shadow telephony manager through call
 * states, and idle the main looper so posted work and broadcasts run before assertions.
 */
package com.example.om.callrecordingapp;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.kmstudio.call.recorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MoreAppsServer server;

    @Before
    public void reset() {
        AppState.firstRun = true;
        AppState.needsReload = true;
        // Nulling the singletons makes the next getInstance bind to this test's application
        // instead of a previous one.
        RecordingDatabase.instance = null;
        CallMonitor.instance = null;
        CallReciever.telephonyManager = null;
    }

    @After
    public void close() {
        RecordingDatabase.getInstance(app).close();
        if (server != null) {
            server.stop();
        }
    }

    private void proxy(boolean down) throws Exception {
        // The server is created with port 0 and its actual port is read back. The proxy properties
        // then route this JVM's plain HTTP requests to it.
        server = new MoreAppsServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        if (down) {
            // Stopping the server at once leaves the proxy pointing at a closed port, so requests
            // fail.
            server.stop();
        }
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private List<Recording> all() {
        return RecordingDatabase.getInstance(app).getAll();
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as posted broadcasts and AsyncTask
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling between checks so
        // background results can reach the main thread. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    private Recording store(String number, int daysAgo, boolean favourite) throws Exception {
        Calendar date = Calendar.getInstance();
        // daysAgo moves the date back, so 10 gives a recording ten days old. Real temporary files
        // let tests check that deleting a recording removes its file.
        date.add(Calendar.DAY_OF_MONTH, -daysAgo);
        Recording recording = new Recording(number, date, File.createTempFile("call", ".3gp").getPath());
        recording.setFavourite(favourite);
        recording.save(app);
        return recording;
    }

    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static ListView list(MainActivity activity, int tab) {
        // The tab index picks the fragment, whose root view is its ListView.
        return (ListView) activity.getSupportFragmentManager().getFragments().get(tab).getView();
    }

    private static int count(MainActivity activity, int tab) {
        return list(activity, tab).getAdapter().getCount();
    }

    private static void longPress(MainActivity activity, int tab, int position) {
        ListView list = list(activity, tab);
        // Calls the long-press listener directly, passing the position as both the position and
        // the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list, position, position);
        idle();
    }

    private static void menu(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The broadcast is sent and processed before any call state changes. The states then run in
     * order: ringing (incoming only), off-hook, idle, which should start and stop one recording.
     */
    private void call(Intent broadcast, String ringing) {
        app.sendBroadcast(broadcast);
        idle();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        if (ringing != null) {
            telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, ringing);
        }
        telephony.setCallState(CALL_STATE_OFFHOOK);
        telephony.setCallState(CALL_STATE_IDLE);
        idle();
    }

    private void incoming(String number) {
        call(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED), number);
    }

    private void outgoing(String number) {
        call(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
    }

    @Test
    public void startOpensMainWithTabsAndSchedulesCleanup() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds covers the 1500 ms splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        TabLayout tabs = (TabLayout) Robolectric.buildActivity(MainActivity.class, next).setup().get()
                .findViewById(R.id.tabs);
        assertEquals("Recorded", tabs.getTabAt(0).getText());
        assertEquals("Favourite", tabs.getTabAt(1).getText());
        // With the default MONTHLY interval, a cleanup alarm is expected to be scheduled by this
        // point.
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void callsAreRecordedAndListed() {
        MainActivity main = main();
        incoming("555");
        outgoing("777");
        assertEquals(2, all().size());
        // The later outgoing call has the newer date, so it sorts first.
        assertEquals("777", all().get(0).getNumber());
        assertEquals("555", all().get(1).getNumber());
        // The Recorded tab refreshed itself from the RECORDINGS_CHANGED broadcast.
        assertEquals(2, count(main, 0));
    }

    @Test
    public void noRecordingWhenOffOrWhitelisted() {
        // Each call is blocked by a different rule: the whitelist, then the outgoing switch turned
        // off, then recording disabled altogether.
        AppSettings.getInstance(app).setWhiteList(new HashSet<String>(Collections.singleton("555")));
        incoming("555");
        prefs().putBoolean("record_outgoing", false).commit();
        outgoing("777");
        prefs().putBoolean("enabled", false).commit();
        incoming("888");
        assertEquals(0, all().size());
    }

    @Test
    public void tapAndRecordingIdPlay() throws Exception {
        Recording recording = store("555", 0, false);
        // The shadow player needs media info for the file, here a 1000 ms duration, before it can
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = main();
        list(main, 0).performItemClick(list(main, 0), 0, 0);
        assertTrue(main.mediaPlayer.isPlaying());

        // Opening MainActivity with a RecordingId extra is expected to start playback of that
        // recording.
        Intent intent = new Intent(app, MainActivity.class).putExtra("RecordingId", recording.getId());
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).setup().get().mediaPlayer.isPlaying());
    }

    @Test
    public void favouriteSaveAndRemove() throws Exception {
        store("1", 0, false);
        store("2", 1, false);
        MainActivity main = main();
        // Recording 1 is the newest, so it is row 0. The long press selects it, and the menu
        // action marks it favourite.
        longPress(main, 0, 0);
        menu(main, R.id.action_favourite);
        assertEquals(1, count(main, 1));
        // The favourite broadcast reloaded the list and cleared its choices, so only row 1 is
        // selected now.
        longPress(main, 0, 1);
        menu(main, R.id.action_save);
        assertEquals(2, count(main, 1));

        // Favourites are listed newest first, so row 0 is recording 1. Two long presses select and
        // then unselect it, leaving an empty selection, which still opens the single-item popup
        // for the pressed row.
        longPress(main, 1, 0);
        longPress(main, 1, 0);
        ListView popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's first entry is expected to remove the favourite, leaving only recording 2.
        popup.performItemClick(popup, 0, 0);
        idle();
        assertEquals(1, count(main, 1));
        assertEquals("2", RecordingDatabase.getInstance(app).getFavourites().get(0).getNumber());
    }

    @Test
    public void deleteSelectedAsks() throws Exception {
        Recording recording = store("1", 0, false);
        store("2", 1, false);
        MainActivity main = main();
        longPress(main, 0, 0);
        menu(main, R.id.action_delete);
        // Cancelling keeps both rows and leaves row 0 selected, so the second delete acts on it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, count(main, 0));
        menu(main, R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count(main, 0));
        // The audio file is removed along with the row.
        assertFalse(new File(recording.getPath()).exists());
    }

    @Test
    public void deleteAllKeepsFavourites() throws Exception {
        store("1", 0, false);
        store("2", 1, true);
        MainActivity main = main();
        menu(main, R.id.action_delete_all);
        // Confirming is expected to remove only the non-favourite rows.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count(main, 0));
        assertEquals("2", all().get(0).getNumber());
    }

    @Test
    public void settingsScreenChangesSettings() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Changing the preference widgets writes through to the keys that AppSettings reads.
        for (String key : new String[]{"enabled", "record_incoming", "record_outgoing"}) {
            ((CheckBoxPreference) activity.findPreference(key)).setChecked(false);
        }
        ((ListPreference) activity.findPreference("cleanup_interval")).setValue("WEEKLY");
        AppSettings settings = AppSettings.getInstance(app);
        assertFalse(settings.isEnabled() || settings.isRecordIncoming() || settings.isRecordOutgoing());
        assertEquals(AppSettings.CleanupInterval.WEEKLY, settings.getCleanupInterval());
    }

    @Test
    public void whiteListAddsAndRemoves() {
        WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        // Clicking add with an empty field must not store anything.
        activity.findViewById(R.id.add).performClick();
        assertTrue(AppSettings.getInstance(app).getWhiteList().isEmpty());
        ((EditText) activity.findViewById(R.id.number)).setText("555");
        activity.findViewById(R.id.add).performClick();
        assertEquals(Collections.singleton("555"), AppSettings.getInstance(app).getWhiteList());
        ListView numbers = activity.findViewById(R.id.numbers);
        // Tapping the only row removes that number.
        numbers.performItemClick(numbers, 0, 0);
        assertTrue(AppSettings.getInstance(app).getWhiteList().isEmpty());
    }

    private void runCleanup(Intent intent) throws Exception {
        final CleanupService service = Robolectric.buildService(CleanupService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // The running flag is expected to turn false when the cleanup work ends.
        await(() -> !service.running.get());
    }

    @Test
    public void alarmStartsCleanupOfOldRecordings() throws Exception {
        // Under WEEKLY, the ten-day-old plain recording is past the interval, the ten-day-old
        // favourite is kept, and the one-day-old recording is too recent to remove.
        prefs().putString("cleanup_interval", "WEEKLY").commit();
        store("old", 10, false);
        store("favourite", 10, true);
        store("recent", 1, false);
        MainActivity main = main();
        // Firing the alarm's pending intent is expected to start CleanupService, which is captured
        // as the next started service.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CleanupService.class.getName(), intent.getComponent().getClassName());
        runCleanup(intent);
        assertEquals(2, all().size());
        // Newest first: recent (1 day old) comes before favourite (10 days old).
        assertEquals("recent", all().get(0).getNumber());
        assertEquals("favourite", all().get(1).getNumber());
        // The open list reloaded after the cleanup.
        assertEquals(2, count(main, 0));
    }

    @Test
    public void neverCancelsAlarmAndKeepsRecordings() throws Exception {
        // The first start with the default interval schedules the alarm. Switching to NEVER and
        // starting again must cancel it.
        AppInitializer.start(app);
        prefs().putString("cleanup_interval", "NEVER").commit();
        AppInitializer.start(app);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        store("old", 400, false);
        // Even a 400-day-old recording survives a cleanup run under NEVER.
        runCleanup(new Intent(app, CleanupService.class));
        assertEquals(1, all().size());
    }

    @Test
    public void moreAppsListsCategoryAndExits() throws Exception {
        proxy(false);
        MainActivity main = main();
        // Back from the main screen is expected to open MoreApps instead of leaving.
        main.onBackPressed();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreApps.class.getName(), intent.getComponent().getClassName());
        MoreApps moreApps = Robolectric.buildActivity(MoreApps.class, intent).setup().get();
        final GridView grid = moreApps.findViewById(R.id.app_grid);
        await(() -> grid.getAdapter() != null);
        // Two apps are expected from the local server's reply.
        assertEquals(2, grid.getAdapter().getCount());
        // Building the view for position 1 starts its logo download, and the await lets it finish.
        final ImageView logo = (ImageView) grid.getAdapter().getView(1, null, grid);
        await(() -> logo.getDrawable() != null);
        grid.performItemClick(grid, 1, 1);
        Intent view = shadowOf(moreApps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping an app opens its market page.
        assertEquals("market://details?id=com.example.torch", view.getDataString());
        // iv_no is expected to lead back to SplashActivity.
        moreApps.findViewById(R.id.iv_no).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(moreApps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsWithServerDownStaysUp() throws Exception {
        proxy(true);
        final MoreApps moreApps = Robolectric.buildActivity(MoreApps.class).setup().get();
        // With the server down, the progress view still hides once the request fails, and no
        // adapter is set.
        await(() -> moreApps.findViewById(R.id.app_progress).getVisibility() == View.GONE);
        assertNull(((GridView) moreApps.findViewById(R.id.app_grid)).getAdapter());
        assertFalse(moreApps.isFinishing());
        // iv_yes finishes the activity.
        moreApps.findViewById(R.id.iv_yes).performClick();
        assertTrue(moreApps.isFinishing());
    }
}
