/*
 * Main screen with two tabs, Recorded and Favourite, that also plays recordings and carries out
 * actions on them. The fragments call back through their Listener interfaces to start playback or
 * open popups. Those callbacks store the chosen items in selectedRecordings, and the toolbar and
 * popup actions later read them to favourite, save or delete. Database changes are posted to the
 * main-thread handler and followed by local RECORDINGS_CHANGED or FAVOURITES_CHANGED broadcasts.
 * Playback uses one MediaPlayer, with a MediaController that drives it through this activity's
 * MediaPlayerControl methods. onResume also plays any recording named by a "RecordingId" intent
 * extra.
 */
package com.example.om.callrecordingapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

import com.kmstudio.call.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
        MediaController.MediaPlayerControl,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        FavouriteFragment.Listener,
        RecordedFragment.Listener {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    MediaController mediaController;
    /**
     * The single player for every recording: playFile resets and reuses it, and onDestroy releases
     * it.
     */
    MediaPlayer mediaPlayer;
    Menu menu;
    /**
     * Recordings the next action applies to. The listener callbacks replace it, and posted
     * runnables read the field when they run, not when they are posted.
     */
    RecordingItem[] selectedRecordings;
    /**
     * Created while the activity is built on the main thread, so every runnable posted here runs
     * later on the main looper.
     */
    private Handler handler = new Handler();

    /**
     * Tabs appear in the order they are added: Recorded at position 0, Favourite at position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new RecordedFragment(), "Recorded");
        adapter.addFragment(new FavouriteFragment(), "Favourite");
        viewPager.setAdapter(adapter);
    }


    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * This and the player methods around it let the MediaController read and steer mediaPlayer
     * through the MediaPlayerControl interface.
     */
    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }


    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Leaves through the MoreApps screen: super.onBackPressed finishes this activity, then
     * MoreApps is started and finish is called again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, MoreApps.class));
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.reset();
        mediaController.hide();
        mediaController.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Analytics.track(this, "APP_ID_PLACEHOLDER", "Call Recorder (Sample Studio)");

        // AppState.firstRun is a static flag, so AppInitializer runs once per process and not on
        // every recreation of this activity.
        if(AppState.firstRun) {
            AppState.firstRun = false;
            AppInitializer.start(getApplicationContext());
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The controller is not linked to the player or to an anchor view until onPrepared.
        mediaController = new MediaController(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_main, menu);
        return true;

    }

    /**
     * After release the player can no longer be used, so nothing may call playFile once the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before onResume, so storing the new intent lets onResume see a
        // "RecordingId" sent to an already running activity.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for every handled item; only the default branch asks the superclass.
        boolean consumed = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_favourite:
                // Favourite, delete and save all do nothing when no recording is selected.
                if (selectedRecordings == null || selectedRecordings.length <= 0) {
                    break;
                }

                // The database work runs later on the main thread, once this menu callback has
                // returned.
                Runnable favouriteRunnable = new Runnable() {
                    @Override
                    public void run() {
                        RecordingDatabase db = RecordingDatabase.getInstance(MainActivity.this);
                        for (RecordingItem recordingItem : selectedRecordings) {
                            int recId = recordingItem.getRecording().getId();
                            db.addFavourite(recId);
                            Log.d(MainActivity.class.getSimpleName(), "Add Favourite" + recId);
                        }
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(Actions.FAVOURITES_CHANGED));
                    }
                };

                handler.post(favouriteRunnable);
                break;
            // Nothing is deleted until the user confirms; the No button only closes the dialog.
            case R.id.action_delete:

                if (selectedRecordings == null || selectedRecordings.length <= 0) {
                    break;
                }

                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
                deleteDialog.setTitle(R.string.delete_recording_title);
                deleteDialog.setMessage(R.string.delete_recording_subject);
                deleteDialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                RecordingDatabase db = RecordingDatabase.getInstance(MainActivity.this);
                                // selectedRecordings is read here, when the confirmed runnable
                                // runs, so a selection that changed while the dialog was open is
                                // the one deleted.
                                for (RecordingItem recordingItem : selectedRecordings) {
                                    db.deleteRecording(recordingItem.getRecording().getId());
                                }
                                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(Actions.RECORDINGS_CHANGED));
                            }
                        };

                        handler.post(runnable);
                        dialog.dismiss();
                    }
                });

                deleteDialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                deleteDialog.show();
                break;
            case R.id.action_whitelist:
                startActivity(new Intent(MainActivity.this, WhiteListActivity.class));
                break;
            case R.id.action_setting:
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                break;
            // Marks each selected Recording object as a favourite and saves it through the model,
            // rather than through db.addFavourite, then sends the same FAVOURITES_CHANGED
            // broadcast.
            case R.id.action_save:
                if (selectedRecordings == null || selectedRecordings.length <= 0) {
                    break;
                }

                Runnable saveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        for (RecordingItem recordingItem : selectedRecordings) {
                            recordingItem.getRecording().setFavourite(true);
                            recordingItem.getRecording().save(MainActivity.this);
                        }
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(Actions.FAVOURITES_CHANGED));
                    }
                };

                handler.post(saveRunnable);
                break;
            // Unlike the other actions, this one needs no selection; after confirmation it calls
            // deleteAll(false) on the database.
            case R.id.action_delete_all:
                AlertDialog.Builder deleteAllDialog = new AlertDialog.Builder(this);
                deleteAllDialog.setTitle(R.string.delete_recording_title);
                deleteAllDialog.setMessage(R.string.delete_all_recording_subject);
                deleteAllDialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                RecordingDatabase.getInstance(MainActivity.this).deleteAll(false);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Actions.RECORDINGS_CHANGED));
                            }
                        };

                        handler.post(runnable);
                        dialog.dismiss();
                    }
                });

                deleteAllDialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                deleteAllDialog.show();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaController.setMediaPlayer(MainActivity.this);
        mediaController.setAnchorView(findViewById(R.id.list));

        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show(5000);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // "RecordingId" holds -1 when no playback was asked for. For example, an intent carrying
        // 12 plays recording 12 and the extra is then set to -1, so returning from settings does
        // not play it again.
        Intent intent = getIntent();
        if (intent != null) {
            int recordingId = intent.getIntExtra("RecordingId", -1);
            if (-1 != recordingId) {
                // An id that is no longer in the database gives null, and then nothing is played.
                Recording rec = RecordingDatabase.getInstance(MainActivity.this).getRecording(recordingId);
                if (rec != null) {
                    playFile(rec.getPath());
                }
                intent.putExtra("RecordingId", -1);
            }
        }
    }

    /**
     * Playback stops whenever the activity is no longer visible; the next playFile resets the
     * stopped player.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mediaController.hide();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Any touch that the child views do not consume brings the controller back; returning false
     * leaves the event unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mediaController.show();
        return false;
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * MediaPlayer needs this order: reset, setDataSource, a blocking prepare, then start. Any
     * failure is only printed, and the next call's reset brings the player back to idle.
     */
    public void playFile(String path) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean showFavouritePopup(View view, RecordingItem item) {
        // A single-item array, so the popup action works on the tapped recording alone.
        selectedRecordings = new RecordingItem[]{item};
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflator = popup.getMenuInflater();
        inflator.inflate(R.menu.menu_favourite_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.remove_favourite) {
                    if (selectedRecordings != null && selectedRecordings.length > 0) {
                        Runnable favouriteRunnable = new Runnable() {
                            @Override
                            public void run() {
                                RecordingDatabase db = RecordingDatabase.getInstance(MainActivity.this);
                                for (RecordingItem recordingItem : selectedRecordings) {
                                    int recId = recordingItem.getRecording().getId();
                                    db.removeFavourite(recId);
                                    Log.d(MainActivity.class.getSimpleName(), "Add Favourite" + recId);
                                }
                                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(Actions.FAVOURITES_CHANGED));
                            }
                        };

                        handler.post(favouriteRunnable);
                    }
                }
                return true;
            }
        });
        popup.show();
        return false;
    }

    @Override
    public boolean showFavouritePopupForSelection(View view, RecordingItem item, RecordingItem[] selectedItems) {
        // Uses the caller's selection array as it is, so the remove action applies to every item
        // in it.
        selectedRecordings = selectedItems;
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflator = popup.getMenuInflater();
        inflator.inflate(R.menu.menu_favourite_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.remove_favourite) {
                    if (selectedRecordings != null && selectedRecordings.length > 0) {
                        Runnable favouriteRunnable = new Runnable() {
                            @Override
                            public void run() {
                                RecordingDatabase db = RecordingDatabase.getInstance(MainActivity.this);
                                for (RecordingItem recordingItem : selectedRecordings) {
                                    int recId = recordingItem.getRecording().getId();
                                    db.removeFavourite(recId);
                                    Log.d(MainActivity.class.getSimpleName(), "Add Favourite" + recId);
                                }
                                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(Actions.FAVOURITES_CHANGED));
                            }
                        };

                        handler.post(favouriteRunnable);
                    }
                }
                return true;
            }
        });

        popup.show();
        return false;
    }

    @Override
    public void onRecordingClick(RecordingItem item) {
        playFile(item.getRecording().getPath());
    }

    @Override
    public void onRecordingTap(RecordingItem item) {
        playFile(item.getRecording().getPath());
    }

    @Override
    public void onSelectionChanged(RecordingItem[] selected) {
        // The controller is enabled only between onPrepared and onCompletion, so it is shown again
        // only while a loaded recording can be controlled.
        selectedRecordings = selected;
        if (mediaController.isEnabled() && !mediaController.isShowing()) {
            mediaController.show();
        }
    }

    @Override
    public boolean showMainPopup(View view, RecordingItem item, RecordingItem[] selectedItems) {
        // Popup items go through onOptionsItemSelected, so their ids must match the toolbar menu's
        // cases; any other id falls through to the superclass.
        selectedRecordings = selectedItems;
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflator = popup.getMenuInflater();
        inflator.inflate(R.menu.menu_main_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return MainActivity.this.onOptionsItemSelected(item);
            }
        });
        popup.show();
        return false;
    }

    @Override
    public boolean showMainPopupWithSelection(View view, RecordingItem item, RecordingItem[] selectedItems) {
        selectedRecordings = selectedItems;
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflator = popup.getMenuInflater();
        inflator.inflate(R.menu.menu_main_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return MainActivity.this.onOptionsItemSelected(item);
            }
        });

        popup.show();
        return false;
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so index i
     * gives the page and its title.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
