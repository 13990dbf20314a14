/*
 * Plays stored .ts recordings in an IJK-based video view and controls playback from on-screen
 * buttons, remote keys and the toolbar menu. onCreate binds the views, clears the saved audio,
 * video and subtitle track choices, reads the start index and path from the launching intent, and
 * builds the reversed recording list. onResume then opens the entry at currentIndex, or shows the
 * empty-state message when the list is null or empty. Previous and next wrap around the list and
 * reopen the file after a 1.5 s delay. Fast-forward and rewind collect 10 s steps for one second
 * before seeking. The controls hide themselves seven seconds after the last interaction, and the
 * playback position is kept as a string in the "currentSeekTime" preferences file, which is reset
 * to "0" on create and on back and saved on stop and on a decoder switch.
 */
package com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ghost.iptv.R;
import com.cynorix.iptvsmarterstvbox.model.Channel;
import com.cynorix.iptvsmarterstvbox.model.EpgProgram;
import com.cynorix.iptvsmarterstvbox.model.database.ChannelDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.PreferenceStore;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppConfig;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.ChannelListAdapter;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.NSTIJKPlayerRecording;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A single onClick switch on the view id serves as the click listener for every control button.
 * The navigation callback always returns false, and the three surface callbacks are empty.
 */
public class NSTIJKPlayerRecordingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener {

    public Context context;
    /**
     * Absolute path of the file to open. onCreate takes it from the VIDEO_PATH intent extra, and
     * previous/next overwrite it with the chosen list entry. playRecording opens this path, while
     * the title it shows comes from the list entry at the given position.
     */
    public String currentPath;
    /**
     * trackHandler carries the delayed reopen after previous/next, and controlsHandler carries the
     * seven-second auto-hide of the controls. onDestroy clears both of them.
     */
    Handler trackHandler, controlsHandler, infoHandler, updateHandler, delayHandler;
    /**
     * seekHandler holds the one-second wait that collects fast-forward and rewind presses into one
     * seek. seekResetHandler hides the seek overlay three seconds after that seek runs.
     */
    Handler seekHandler, seekResetHandler;
    /**
     * Background thread running ClockUpdater. onDestroy interrupts it, which ends its loop.
     */
    private Thread clockThread;
    Toolbar toolbar;
    AppBarLayout appBar;
    Menu optionsMenu;
    MenuItem searchItem;
    SearchView searchView;
    TextView noStreamText, noVideoText, noRecordText, noAudioText, noSubtitleText;
    TextView dateText, timeText, videoWidthText, videoHeightText, videoMarginText;
    private TextView playerOverlayInfo;
    TextView epg1Date, epg2Date, epg3Date, epg4Date;
    TextView epg1Program, epg2Program, epg3Program, epg4Program;
    TextView jumpText, seekOverlayText, subtitleDelayText;
    View subtitleDelayPlus, subtitleDelayMinus;
    LinearLayout noGuideBox, seekOverlay, jumpOverlay;
    LinearLayout epg1Box, epg2Box, epg3Box, epg4Box, epgLoader;
    Button browseSubtitleButton;
    public View rewindButton, fastForwardButton;
    public View playButton, pauseButton, prevButton, nextButton;
    public View aspectButton, listButton, subtitleButton, audioButton, infoButton;
    public View swDecoderButton, hwDecoderButton;
    RelativeLayout settingsLayout, skyLayout, hideLayout5, hideLayout6, footerInfo, videoBox;
    LinearLayout hideLayout1, hideLayout4;
    public RelativeLayout middleLayout, categoriesLayout;
    public TextView categoriesText;
    RecyclerView channelList;
    ChannelDatabase channelDb;
    ChannelListAdapter channelAdapter;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsCopy;
    private SharedPreferences codecPrefs;
    private SharedPreferences formatPrefs;
    private SharedPreferences playingPrefs;
    private SharedPreferences positionPrefs;
    private SharedPreferences subtitlePrefs, audioPrefs, videoTrackPrefs;
    private SharedPreferences seekPrefs;
    SharedPreferences.Editor codecEditor;
    private SharedPreferences.Editor playingEditor;
    private SharedPreferences.Editor positionEditor;
    private SharedPreferences.Editor subtitleEditor, audioEditor, videoTrackEditor;
    private SharedPreferences.Editor seekEditor;
    private static SharedPreferences timeFormatPrefs;
    private PreferenceStore settingsDb;
    private PopupWindow subtitlePopup;
    private SimpleDateFormat timeFormatter;
    SurfaceView subtitlesSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    ProgressBar channelLoader,playerLoader, listLoader;
    private AppCompatImageView categoryBackButton, categoryFwdButton;
    public ImageView channelLogo;
    public TextView currentProgramText, currentTimeText;
    public TextView nextProgramText, nextTimeText;
    public LinearLayout seekTimeLayout;
    /**
     * The video view at R.id.video_view. Playback, track selection, decoder switching and the
     * window index used by previous/next all go through it.
     */
    private NSTIJKPlayerRecording player;
    SeekBar seekBar;
    boolean started = false;
    boolean autoPlay = true;
    /**
     * collapseSearch sets this so that the query-change callback fired by collapsing the search
     * view is skipped once instead of filtering the list. The callback clears it again.
     */
    boolean searchCollapsing = false;
    boolean searchHideLocked = false;
    public boolean autoSeek = true;
    public long overlayDelayMs = 2500;
    public boolean hideOnStart = true;
    private int selectedIndex = 0;
    private ArrayList<String> pendingNames = new ArrayList<>();
    public boolean showStatusBar = true;
    /**
     * Fullscreen flag passed to openVideoUrl and setFullScreen. playRecording refreshes it from
     * the player before opening a file.
     */
    public boolean fullScreen = false;
    public boolean nextTriggered = false;
    public boolean pendingSeek = false;
    public boolean autoHideEnabled = true;
    public String allowedFormats;
    String lastChannelName = "", lastChannelUrl = "";
    private int optionalCount = 0;
    StringBuilder statusBuilder = new StringBuilder();
    int lastCategoryIndex = -1;
    private MediaController mediaController;
    private ArrayList<Channel> allChannels, filteredChannels, categoryChannels;
    private ArrayList<EpgProgram> epgPrograms, epgFilteredPrograms;
    /**
     * Stays null unless loadRecordings finds at least one file in the folder. After that it is the
     * same list object as recordingList, not a copy, and empty when none of the files is a .ts file.
     */
    private ArrayList<File> recordingFiles;
    private ArrayList<EpgProgram> epgNow, epgNext, epgLater;
    /**
     * loadRecordings appends every matching .ts file here and then reverses the list in place.
     */
    ArrayList<File> recordingList = new ArrayList<>();
    private ArrayList<String> recentTitles = new ArrayList<>();

    private Boolean isLive = false;
    private String lastTitle = "";
    /**
     * Position in the recording list to play. It starts from the VIDEO_NUM intent extra (0 when
     * absent), and previous/next update it.
     */
    private int currentIndex = 0;
    /**
     * Pending seek in milliseconds, shared by fast-forward and rewind. Mixed presses inside the
     * one-second window cancel out: +10 s, +10 s, -10 s gives +10 s. It returns to 0 as the seek
     * runs.
     */
    private int seekOffsetMs = 0;

    private int openedStreamId = -1;

    /**
     * Builds and shows a focusable popup listing the video, audio and subtitle tracks, sized to
     * match the parent in both directions. Nothing happens when player is null. The player fills
     * the three radio groups and decides which "no track" texts to show. Closing the popup in any
     * way hides the system UI again.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleMenu(final Context context) {
        if (player != null) {
            RadioGroup subtitleRadioGroup = findViewById(R.id.subtitle_radio_group);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            assert inflater != null;
            // With a non-null root, LayoutInflater attaches the layout to that root and returns
            // the root, so popupView is the activity's subtitle_radio_group. Only when that lookup
            // is null is popupView the freshly inflated layout.
            final View popupView = inflater.inflate(R.layout.subtitle_layout, subtitleRadioGroup);

            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(popupView);
            subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setFocusable(true);

            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (player != null) {
                        player.hideSystemUi();
                    }
                }
            });

            RelativeLayout subtitleLayout = popupView.findViewById(R.id.rl_subtitle_layout);

            RadioGroup subRadioGroup = popupView.findViewById(R.id.subtitle_radio_group);
            RadioGroup audRadioGroup = popupView.findViewById(R.id.audio_radio_group);
            RadioGroup vidRadioGroup = popupView.findViewById(R.id.video_radio_group);

            // These fields are reassigned on every opening, so they always point into the most
            // recent popup.
            noAudioText = popupView.findViewById(R.id.tv_no_audio_track);
            noSubtitleText = popupView.findViewById(R.id.tv_no_subtitle_track);
            noVideoText = popupView.findViewById(R.id.tv_no_video_track);

            subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

            if (player != null) {
                // The popup is passed along so the player can work with it while handling track
                // choices.
                player.populateTrackOptions(vidRadioGroup, audRadioGroup, subRadioGroup, subtitlePopup, noVideoText, noAudioText, noSubtitleText);
            }

            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            // The popup is centred horizontally with zero offsets, and because its size matches
            // the parent it covers the window.
            subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Starts the recording at pos and hides the controls. Nothing happens when the list is null or
     * empty. pos must be a valid index, because get is called on it directly. The window index is
     * set first so that later previous/next presses step from this entry.
     */
    private void playRecording(ArrayList<File> recordings, int pos) {
        String title = null;
        if (recordings != null && recordings.size() > 0) {
            title = recordings.get(pos).getName();
            player.setCurrentWindowIndex(pos);
            player.setTitle(title);
            // Both branches leave fullScreen equal to getFullScreenValue().
            if (player.getFullScreenValue()) {
                fullScreen = player.getFullScreenValue();
            } else {
                fullScreen = false;
            }
            // Playback is stopped before openVideoUrl. The retry counters and the completion flag
            // are reset before start(). resumeSavedPosition is true here, while previous/next set
            // it to false.
            player.stopPlayback();
            player.openVideoUrl(currentPath, fullScreen, title);
            player.retryCount = 0;
            player.retrying = false;
            player.resumeSavedPosition = true;
            player.playbackCompleted = false;
            player.start();
            hideControls();
        }
    }

    /**
     * Hides the controls 7000 ms after the call, and shows the watermark if it is enabled. Callers
     * run cancelControlsHide first, so only the newest timer survives and each interaction
     * restarts the full seven seconds.
     */
    private void scheduleControlsHide() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
                if (AppConfig.showWatermark) {
                    findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
                }
            }
        }, 7000); // seven seconds
    }

    /**
     * Drops every pending callback on controlsHandler. Only the auto-hide is posted there, so this
     * cancels a scheduled hide.
     */
    private void cancelControlsHide() {
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Leaves only the pause button visible. Callers use it right after start(), and the play/pause
     * key handling depends on the pair being swapped this way.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        if (AppConfig.showWatermark) {
            findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reverse swap, used right after pause(), leaving only the play button visible.
     */
    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        if (AppConfig.showWatermark) {
            findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the current position in milliseconds as a decimal string under "currentSeekTime", in
     * the preferences file of the same name. apply() writes asynchronously. The decoder buttons
     * call this just before the video is reopened.
     */
    private void saveSeekPosition() {
        if (player != null) {
            long position = player.getCurrentPosition();
            seekPrefs = getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(position));
            seekEditor.apply();
        }
    }

    /**
     * Moves the player's window index back by one and wraps from 0 to the last entry. With 3
     * files, index 0 becomes 2 and index 2 becomes 1. It opens nothing: callers read the index
     * back and reopen the file themselves. recordingFiles must be non-null and non-empty, which
     * onClick checks first.
     */
    private void playPrevious() {
        int index = player.getCurrentWindowIndex();
        if (index == 0) {
            player.setCurrentWindowIndex(recordingFiles.size() - 1);
        } else {
            player.setCurrentWindowIndex(index - 1);
        }
    }

    /**
     * Moves the window index forward and wraps from the last entry to 0. With 3 files, index 2
     * becomes 0 and index 0 becomes 1. Like playPrevious, it only changes the index and needs a
     * non-empty list.
     */
    private void playNext() {
        int index = player.getCurrentWindowIndex();
        if (index == recordingFiles.size() - 1) {
            player.setCurrentWindowIndex(0);
        } else {
            player.setCurrentWindowIndex(index + 1);
        }
    }

    /**
     * Collapses the toolbar's expanded action view. The flag is set before collapsing so the
     * query-change callback the collapse triggers is skipped. The "no record" text is hidden
     * unless searchHideLocked is set.
     */
    private void collapseSearch() {
        searchCollapsing = true;
        toolbar.collapseActionView();
        if (noRecordText != null && !searchHideLocked) {
            noRecordText.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the recording folder through AppUtils.getRecordingFiles and keeps the files whose path
     * string ends in ".ts". The match is case-sensitive, so a ".TS" file is skipped. A null or
     * empty listing leaves the lists untouched.
     */
    public void loadRecordings(){
        File[] files = AppUtils.getRecordingFiles(context);
        List<File> filesList = null;

        if (files != null) {
            for (File file : files) {
                String endsWith = ".ts";
                if (file.toString().endsWith(endsWith)) {
                    filesList = Arrays.asList(new File[]{file});
                }
            }
        }

        // Each match is appended to recordingList through a one-element list. For a listing of
        // a.ts, b.mp4 and c.ts, the list becomes [a, c], and after reversing it becomes [c, a].
        if (files != null && files.length > 0) {
            for (File f : files) {
                String endsWith = ".ts";
                if (f.toString().endsWith(endsWith)) {
                    filesList = Arrays.asList(new File[]{f});
                    recordingList.addAll(filesList);
                }
            }

            Collections.reverse(recordingList);
            // The field and recordingList are the same object from here on, so later changes to
            // either one show in both.
            recordingFiles = recordingList;
        }
    }
    /**
     * Empty-state screen: hides the controls and the subtitle surface and shows the "no channel"
     * status text. The watermark is hidden after hideControls, because hideControls itself makes
     * the watermark visible.
     */
    public void showNoChannel() {
        hideControls();
        if (subtitlesSurface != null) {
            subtitlesSurface.setVisibility(View.GONE);
        }
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
        if (AppConfig.showWatermark) {
            findViewById(R.id.watrmrk).setVisibility(View.GONE);
        }
    }
    /**
     * ClockUpdater calls this from its background thread, so the view updates are posted through
     * runOnUiThread. The date comes from Date.toString passed through AppUtils.formatDate. Any
     * exception is swallowed, and the previous text stays.
     */
    public void updateClock() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String presentTime = Calendar.getInstance().getTime().toString();
                    String timeFinal = AppUtils.getCurrentTime(context);
                    String presentDate = AppUtils.formatDate(presentTime);

                    if (timeText != null) {
                        timeText.setText(timeFinal);
                    }
                    if (dateText != null) {
                        dateText.setText(presentDate);
                    }
                } catch (Exception e) {

                }
            }
        });

    }
    /**
     * Shows the top bar, the control row and the seek/time row together. onBackPressed and onKeyUp
     * test the top bar to decide whether controls are showing, while onClick tests R.id.controls,
     * so the three rows must stay in step.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
        if (AppConfig.showWatermark) {
            findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the same three rows as showControls. When the watermark is enabled it is made visible
     * here too, not hidden.
     */
    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
        if (AppConfig.showWatermark) {
            findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs from onResume and from a tap on the video box. It hides the system UI, shows the
     * player's subtitle view, hides the settings panel, reapplies the fullscreen flag, and then
     * shows the controls with a fresh seven-second hide timer.
     */
    public void restartPlayback() {
        player.hideSystemUi();
        if (player != null && player.subtitleView != null) {
            player.subtitleView.setVisibility(View.VISIBLE);
        }
        settingsLayout.setVisibility(View.GONE);
        player.setFullScreen(fullScreen);
        cancelControlsHide();
        showControls();
        scheduleControlsHide();
    }

    /**
     * Handle back button globally while this player screen is active.
     * If overlay is visible, hide overlay first. Otherwise exit screen.
     */
    @Override
    public void onBackPressed() {
        // The saved seek time is reset to "0" before the visibility check. The reset therefore
        // also happens when this back press only hides the controls.
        if (context != null) {
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }
        // When the controls are visible, back closes them and consumes the press. Only a back
        // press with the controls already hidden leaves the screen.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
            return;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onClick(View view) {
        // Most cases follow one pattern. When R.id.controls is hidden, a press only reveals the
        // controls and restarts the hide timer. The action itself runs only when the controls are
        // already visible, so on a remote the first press reveals and the second acts.
        switch (view.getId()) {
            case R.id.app_video_box:
                restartPlayback();
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player != null && recordingFiles != null && recordingFiles.size() != 0) {
                        prevButton.requestFocus();
                        // Drops any open still pending from an earlier press. After several quick
                        // presses, only the last selected file is opened.
                        trackHandler.removeCallbacksAndMessages(null);
                        playPrevious();
                        nextTriggered = true;
                        int index = player.getCurrentWindowIndex();
                        // Checks that the wrapped index is still inside the list before reading
                        // the name and path from it.
                        if (recordingFiles != null && index <= recordingFiles.size() - 1) {
                            final String title = recordingFiles.get(index).getName();
                            currentIndex = index;
                            currentPath = recordingFiles.get(index).getAbsolutePath();
                            player.setTitle(title);
                            // Playback stops at once, and the new file opens 1500 ms later. If
                            // presses come at 0 s and 1 s, the open runs at 2.5 s.
                            player.stopPlayback();
                            trackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Saved audio, video and subtitle track choices are cleared
                                    // before the next file opens, so it starts with the player's
                                    // defaults. resumeSavedPosition is false here.
                                    audioEditor.clear();
                                    audioEditor.apply();
                                    videoTrackEditor.clear();
                                    videoTrackEditor.apply();
                                    subtitleEditor.clear();
                                    subtitleEditor.apply();

                                    player.openVideoUrl(currentPath, fullScreen, title);
                                    player.retryCount = 0;
                                    player.retrying = false;
                                    player.resumeSavedPosition = false;
                                    player.playbackCompleted = false;
                                    player.start();
                                }
                            }, 1500);
                        }
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player != null && recordingFiles != null && recordingFiles.size() != 0) {
                        // Works like exo_prev, but steps forward with playNext.
                        nextButton.requestFocus();
                        trackHandler.removeCallbacksAndMessages(null);
                        nextTriggered = true;
                        playNext();
                        int index = player.getCurrentWindowIndex();
                        if (recordingFiles != null && index <= recordingFiles.size() - 1) {
                            final String title = recordingFiles.get(index).getName();

                            currentIndex = index;
                            currentPath = recordingFiles.get(index).getAbsolutePath();
                            player.setTitle(title);
                            player.stopPlayback();
                            // Same 1500 ms delayed reopen as exo_prev. A further press inside that
                            // window replaces the pending open.
                            trackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    audioEditor.clear();
                                    audioEditor.apply();
                                    videoTrackEditor.clear();
                                    videoTrackEditor.apply();
                                    subtitleEditor.clear();
                                    subtitleEditor.apply();

                                    player.openVideoUrl(currentPath, fullScreen, title);
                                    player.resumeSavedPosition = false;
                                    player.playbackCompleted = false;
                                    player.retryCount = 0;
                                    player.retrying = false;
                                    player.start();
                                }
                            }, 1500);
                        }
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            // The list button toggles the app bar with no check on whether the controls are
            // visible.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    showSubtitleMenu(context);
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // The guard checks playButton, but start() runs on the player. Focus then
                    // moves to the pause button that showPauseButton has just revealed.
                    if (playButton != null) {
                        player.start();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (pauseButton != null) {
                        // Pausing swaps the buttons back and focuses play, so the next press on
                        // the same spot resumes playback.
                        player.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            // The audio button is registered but its case does nothing.
            case R.id.vlc_exo_audio:
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player != null) {
                        // Cancels the pending seek so that the new press extends the one-second
                        // collection window instead of starting a second seek.
                        seekHandler.removeCallbacksAndMessages(null);

                        seekOffsetMs += 10000;
                        // Positive totals get a "+", and zero or negative totals are shown as they
                        // are. Integer division gives whole seconds: 20000 shows "+20s", -10000
                        // shows "-10s" and 0 shows "0s".
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + (seekOffsetMs / 1000) + "s");
                        } else {
                            seekOverlayText.setText("" + (seekOffsetMs / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);

                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Adds the collected offset to the position read when the timer
                                // fires, not the position at the first press.
                                int newPosition = player.getCurrentPosition() + seekOffsetMs;
                                player.seekTo(newPosition);
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);

                                // The offset is cleared once the seek has applied it, so the next
                                // press starts from 0; the overlay hides three seconds later.
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();

                    // Rewind only acts while the player is playing, whereas fast-forward only
                    // needs a non-null player. Both use the same pending offset.
                    if (player != null && player.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);

                        seekOffsetMs -= 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + (seekOffsetMs / 1000) + "s");
                        } else {
                            seekOverlayText.setText("" + (seekOffsetMs / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);

                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clamps at the start: at 5000 ms with an offset of -10000, the
                                // seek goes to 0; at 25000 ms with the same offset, it goes to
                                // 15000.
                                if (player.getCurrentPosition() + seekOffsetMs > 0){
                                    int newPosition = player.getCurrentPosition() + seekOffsetMs;
                                    player.seekTo(newPosition);
                                } else {
                                    player.seekTo(0);
                                }
                                seekOffsetMs = 0;

                                seekResetHandler.removeCallbacksAndMessages(null);

                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player != null) {
                        // Each accepted press moves the player to its next aspect mode and
                        // restarts the hide timer.
                        player.toggleAspectRatio();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_info:
                // Info is the only action that runs without restarting the auto-hide timer when
                // the controls are visible.
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    if (player != null) {
                        player.showMediaInfo();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            // The exo_decoder_sw button stores the hardware_decoder string in
            // pref.using_media_codec and shows exo_decoder_hw in its place. The position is saved
            // first, and then the video is reopened and started.
            case R.id.exo_decoder_sw:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    hwDecoderButton.setVisibility(View.VISIBLE);
                    swDecoderButton.setVisibility(View.GONE);
                    if (player != null) {
                        hwDecoderButton.requestFocus();
                        saveSeekPosition();
                        codecPrefs = getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
                        codecEditor = codecPrefs.edit();

                        if (codecEditor != null) {
                            // The stored value is the localized resource string, so any code that
                            // reads this preference compares against the same resource.
                            codecEditor.putString("pref.using_media_codec", getResources().getString(R.string.hardware_decoder));
                            codecEditor.apply();
                            // decoderSwitched is set before openVideo so the reopen is done as a
                            // decoder switch.
                            player.decoderSwitched = true;
                            player.openVideo();
                            player.start();
                        } else {
                            player.decoderSwitched = true;
                            player.openVideo();
                            player.start();
                        }
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            // The reverse of exo_decoder_sw: it stores the software_decoder string and shows
            // exo_decoder_sw again, after saving the position and before reopening.
            case R.id.exo_decoder_hw:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    swDecoderButton.setVisibility(View.VISIBLE);
                    hwDecoderButton.setVisibility(View.GONE);
                    if (player != null) {
                        swDecoderButton.requestFocus();
                        saveSeekPosition();
                        codecPrefs = getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
                        codecEditor = codecPrefs.edit();

                        if (codecEditor != null) {
                            codecEditor.putString("pref.using_media_codec", getResources().getString(R.string.software_decoder));
                            codecEditor.apply();
                            player.decoderSwitched = true;
                            player.openVideo();
                            player.start();
                        } else {
                            player.decoderSwitched = true;
                            player.openVideo();
                            player.start();
                        }
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.btn_category_back:
            case R.id.btn_category_fwd:
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_recordings);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsCopy = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        codecPrefs = context.getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
        formatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingEditor = playingPrefs.edit();
        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = positionPrefs.edit();
        subtitlePrefs = context.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        audioPrefs = context.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        videoTrackPrefs = context.getSharedPreferences("currentVideoTrack", Context.MODE_PRIVATE);
        audioEditor = audioPrefs.edit();
        videoTrackEditor = videoTrackPrefs.edit();
        subtitleEditor = subtitlePrefs.edit();
        // Clears the saved audio, video and subtitle track choices, so the first file of this
        // screen opens with defaults.
        audioEditor.clear();
        audioEditor.apply();
        videoTrackEditor.clear();
        videoTrackEditor.apply();
        subtitleEditor.clear();
        subtitleEditor.apply();

        loginPrefs.getString("username", "");
        loginPrefs.getString("password", "");
        allowedFormats = formatPrefs.getString("allowedFormat", "");
        loginPrefs.getString("serverUrl", "");
        loginPrefs.getString("serverPort", "");

        // Intent extras. OPENED_STREAM_ID and VIDEO_NUM default to 0, and VIDEO_PATH is null when
        // absent.
        openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        currentIndex = getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getIntExtra("OPENED_CAT_ID", 0);
        currentPath = getIntent().getStringExtra("VIDEO_PATH");
        getIntent().getStringExtra("STREAM_TYPE");
        getIntent().getStringExtra("VIDEO_TITLE");

        channelDb = new ChannelDatabase(this);
        settingsDb = new PreferenceStore(context);
        // The handlers are created on the main thread in onCreate, so every Runnable posted to
        // them runs on the UI thread and may touch views.
        trackHandler = new Handler();
        controlsHandler = new Handler();
        infoHandler = new Handler();
        updateHandler = new Handler();
        delayHandler = new Handler();
        seekHandler = new Handler();
        seekResetHandler = new Handler();

        player = findViewById(R.id.video_view);
        seekBar = findViewById(R.id.vlcSeekbar);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        mediaController = new MediaController(this, false);
        player.setMediaController(mediaController);
        // The media controller is attached before setupViews hands the seek bar and time text to
        // the player.
        player.setupViews(this, player, seekBar, displayText);

        playerLoader = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextTimeText = findViewById(R.id.tv_next_program_time);
        categoryBackButton = findViewById(R.id.btn_category_back);
        categoryFwdButton = findViewById(R.id.btn_category_fwd);
        categoriesText = findViewById(R.id.tv_categories_view);
        channelList = findViewById(R.id.my_recycler_view);
        channelLoader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);

        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);

        hideLayout1 = findViewById(R.id.ll_layout_to_hide_1);
        hideLayout4 = findViewById(R.id.ll_layout_to_hide_4);
        hideLayout5 = findViewById(R.id.rl_layout_to_hide_5);
        hideLayout6 = findViewById(R.id.rl_layout_to_hide_6);
        footerInfo = findViewById(R.id.rl_footer_info);
        videoBox = findViewById(R.id.rl_video_box);

        epg1Box = findViewById(R.id.ll_epg1_box);
        epg2Box = findViewById(R.id.ll_epg2_box);
        epg3Box = findViewById(R.id.ll_epg3_box);
        epg4Box = findViewById(R.id.ll_epg4_box);
        noGuideBox = findViewById(R.id.ll_no_guide);
        epgLoader = findViewById(R.id.ll_epg_loader);

        epg1Date = findViewById(R.id.tv_epg1_date);
        epg2Date = findViewById(R.id.tv_epg2_date);
        epg3Date = findViewById(R.id.tv_epg3_date);
        epg4Date = findViewById(R.id.tv_epg4_date);

        epg1Program = findViewById(R.id.tv_epg1_program);
        epg2Program = findViewById(R.id.tv_epg2_program);
        epg3Program = findViewById(R.id.tv_epg3_program);
        epg4Program = findViewById(R.id.tv_epg4_program);

        dateText = findViewById(R.id.date);
        timeText = findViewById(R.id.time);

        videoWidthText = findViewById(R.id.tv_video_width);
        videoHeightText = findViewById(R.id.tv_video_height);
        videoMarginText = findViewById(R.id.tv_video_margin_right);
        playerOverlayInfo = findViewById(R.id.player_overlay_info);
        jumpOverlay = findViewById(R.id.ll_channel_jumping);
        jumpText = findViewById(R.id.app_channel_jumping_text);
        seekBar = findViewById(R.id.vlcSeekbar);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        listLoader = findViewById(R.id.pb_listview_loader);
        channelAdapter = new ChannelListAdapter(this);
        channelList.setAdapter(channelAdapter);
        // The text is shown when the freshly built adapter reports no items. The search callback
        // also reads this visibility and filters only while the text is not showing.
        noStreamText.setVisibility(channelAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        // Loads the IJK native libraries once per process before any playback. The profiling
        // started here is ended in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        // The search menu is inflated into the toolbar before the toolbar becomes the support
        // action bar.
        toolbar.inflateMenu(R.menu.menu_search);
        appBar.requestFocusFromTouch();
        setSupportActionBar(toolbar);

        // This background thread refreshes the date and time every 500 ms through updateClock,
        // until onDestroy interrupts it.
        clockThread = new Thread(new ClockUpdater());
        clockThread.start();
        // Reads the time pattern stored under "timeFormat". The default is an empty pattern.
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat, Locale.US);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        categoriesLayout = findViewById(R.id.rl_categories_view);
        categoryBackButton.setOnClickListener(this);
        categoryFwdButton.setOnClickListener(this);

        // Each control is looked up and registered only when the layout contains it. Every
        // registered button reports to onClick, which dispatches on the view id.
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }
        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(this);
        }
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        swDecoderButton = findViewById(R.id.exo_decoder_sw);
        if (swDecoderButton != null) {
            swDecoderButton.setOnClickListener(this);
        }
        hwDecoderButton = findViewById(R.id.exo_decoder_hw);
        if (hwDecoderButton != null) {
            hwDecoderButton.setOnClickListener(this);
        }
        infoButton = findViewById(R.id.exo_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
        }
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }
        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(this);
        }
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        middleLayout = findViewById(R.id.middle);
        allChannels = new ArrayList<>();
        filteredChannels = new ArrayList<>();
        categoryChannels = new ArrayList<>();
        epgPrograms = new ArrayList<>();
        epgFilteredPrograms = new ArrayList<>();
        epgNow = new ArrayList<>();
        epgNext = new ArrayList<>();
        epgLater = new ArrayList<>();

        // The list has to be built here, because onResume reads recordingFiles to choose between
        // playing and the empty state.
        loadRecordings();

        // A new screen starts with the saved seek time at "0".
        seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();
    }



    /**
     * Inflates the search menu into the toolbar as well. The lookup through
     * getItem(1).getSubMenu() requires the menu to have at least two items, the second with a
     * submenu, or it throws. The loop centres every ActionMenuView in the toolbar vertically.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        toolbar.inflateMenu(R.menu.menu_search);
        optionsMenu = menu;
        searchItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof ActionMenuView) {
                Toolbar.LayoutParams layoutParams =
                        (Toolbar.LayoutParams) view.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
            }
        }

        return true;
    }


    /**
     * Stops the clock thread and drops the pending auto-hide and delayed reopens, so none of them
     * runs against a destroyed screen. Playback stops last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockThread.interrupt();
        cancelControlsHide();
        trackHandler.removeCallbacksAndMessages(null);

        if (player != null) {
            player.stopPlayback();
        }
    }

    /**
     * The channel keys step through recordings. The controls are shown before performClick, so
     * onClick sees them visible and switches at once instead of only revealing them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A repeat count of 0 marks the first event of a press, not a held-key repeat.
        boolean isFirstPress = event.getRepeatCount() == 0;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK toggles the overlay: it hides visible controls, or shows hidden ones with a
                // fresh timer.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                    return true;
                }
                // Focus goes to the pause button while playing and to the play button while
                // paused, so a second OK acts on the button that is shown.
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                (player.isPlaying() ? pauseButton : playButton).requestFocus();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
                // The first press while not playing starts playback. Every other case pauses,
                // including repeats and presses while already playing.
                if (isFirstPress && !player.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.start();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause only pause, and only on a first press while playing. They never
                // stop or release the player.
                if (isFirstPress && player.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play starts playback only on a first press while not playing. Otherwise the key
                // is consumed with no effect.
                if (isFirstPress) {
                    if (!player.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        player.start();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                }
                return true;

            // Forwards to the fast-forward button after showing the controls, so the click adds 10
            // s instead of only revealing the overlay.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_ffwd).performClick();
                return true;
            // Forwards to the rewind button the same way. The click still needs the player to be
            // playing.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_rew).performClick();
                return true;
            // D-pad up and down act as next and previous, through the same path as the channel
            // keys.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                return true;
            // Left and right restart the hide timer without changing visibility, so moving between
            // buttons keeps visible controls up.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Navigation drawer selections are not handled and always return false.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    /**
     * The search view is collapsed on every menu selection before the item is examined. Home opens
     * the dashboard and finishes this screen, and settings opens without finishing. Logout and the
     * two refresh items each ask for confirmation first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        collapseSearch();
        searchItem = item;
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            startActivity(new Intent(this, NewDashboardActivity.class));
            finish();
        }

        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if (id == R.id.action_logout1 && context != null) {
            new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                    .setTitle(getResources().getString(R.string.logout_title))
                    .setMessage(getResources().getString(R.string.logout_message))
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.logoutUser(context);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        // Search is the only item that returns true directly. All others fall through to the
        // superclass call at the end.
        if (id == R.id.action_search) {
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                // The change fired by collapseSearch is skipped once. Otherwise the "no record"
                // text is hidden and the adapter's filter runs, but only while noStreamText is not
                // showing.
                public boolean onQueryTextChange(String newText) {
                    if (searchCollapsing) {
                        searchCollapsing = false;
                        return false;
                    }
                    noRecordText.setVisibility(View.GONE);
                    if (channelAdapter != null && noStreamText != null && noStreamText.getVisibility() != View.VISIBLE) {
                        channelAdapter.getFilter().filter(newText);
                    }
                    return false;
                }
            });
            return true;
        }

        // After a yes, AppUtils.loadChannelsAndVod runs. A no cancels the dialog.
        if (id == R.id.menu_load_channels_vod1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            alertDialog.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            alertDialog.setIcon(R.drawable.questionmark);
            alertDialog.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.loadChannelsAndVod(context);
                }
            });

            alertDialog.setNegativeButton(context.getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }

        // Same confirmation flow, but a yes calls AppUtils.loadTvGuide.
        if (id == R.id.menu_load_tv_guide1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            alertDialog.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            alertDialog.setIcon(R.drawable.questionmark);
            alertDialog.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.loadTvGuide(context);
                }
            });
            alertDialog.setNegativeButton(context.getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Restores the session and collapses search. When a player exists, it then plays the recording
     * at currentIndex, or shows the empty state when the list is null or empty. restartPlayback
     * runs after either branch, so the controls appear with a fresh hide timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.restoreSession(context);
        collapseSearch();

        if (player != null) {
            player.hideSystemUi();

            // Start the selected recording, or show the empty state.
            if (recordingFiles != null && recordingFiles.size() != 0) {
                playRecording(recordingFiles, currentIndex);
            } else {
                showNoChannel();
            }

            restartPlayback();
        }
    }

    /**
     * Saves the current position as the seek time. Without background play, it stops and releases
     * the player. With background play, it hands the player to background mode. onResume later
     * opens the current recording again.
     */
    @Override
    protected void onStop() {

        if (player != null) {
            long position = player.getCurrentPosition();
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(position));
            seekEditor.apply();
            if (!player.isBackgroundPlayEnabled()) {
                player.stopPlayback();
                player.release(true);
                player.stopBackgroundPlay();
            } else {
                player.enterBackground();
            }
            // Ends the native profiling begun in onCreate. This happens only when a player exists.
            IjkMediaPlayer.native_profileEnd();
        }
        super.onStop();
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    /**
     * Switches a view between GONE and VISIBLE. A view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Calls updateClock every 500 ms until its thread is interrupted. Exceptions other than
     * interruption are ignored and the loop continues.
     */
    class ClockUpdater implements Runnable {
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt during sleep clears the thread's flag. Setting it again lets
                    // the loop condition see it and exit.
                    Thread.currentThread().interrupt();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
