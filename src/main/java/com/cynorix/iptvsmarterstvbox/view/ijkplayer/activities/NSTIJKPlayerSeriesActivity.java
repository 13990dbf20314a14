/*
 * Plays the episodes of a series in an IJK-based player view, building each stream address from
 * the saved server login and the episode's id and file extension. onCreate reads preferences and
 * intent extras, finds the views, wires the click listeners and takes the episode list from the
 * shared repository; onResume then starts the episode that matches the selected id and shows the
 * controls. Buttons and remote keys both go through onClick, which shows the controls, restarts a
 * seven-second auto-hide timer and then plays, pauses, seeks, changes episode, switches decoder or
 * changes the aspect ratio. The current episode code, its list position and the playback position
 * are written to SharedPreferences, and the stored audio, video and subtitle track choices are
 * cleared on create and on each episode change. A background thread refreshes the clock views
 * until onDestroy interrupts it.
 */
package com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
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
import com.cynorix.iptvsmarterstvbox.model.database.ChannelDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.PreferenceStore;
import com.cynorix.iptvsmarterstvbox.model.Channel;
import com.cynorix.iptvsmarterstvbox.model.DataRepository;
import com.cynorix.iptvsmarterstvbox.model.EpgProgram;
import com.cynorix.iptvsmarterstvbox.model.entity.Episode;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppConfig;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.ChannelListAdapter;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.NSTIJKPlayerSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class NSTIJKPlayerSeriesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Preferences file "timeFormat"; its "timeFormat" entry supplies the pattern for timeFormatter
     * in onCreate.
     */
    private static SharedPreferences timeFormatPrefs;
    public Context context;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsAlt;
    private PreferenceStore preferenceStore;
    private SharedPreferences codecPrefs;
    /**
     * Editor for the "pref.using_media_codec" file; the decoder buttons store the chosen decoder's
     * display string under the key of the same name.
     */
    SharedPreferences.Editor codecEditor;
    private SharedPreferences formatPrefs;
    /**
     * File "currentlyPlayingVideo"; playEpisode and the next and previous handlers store the
     * current episode code here under the key of the same name.
     */
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences.Editor playingVideoEditor;
    /**
     * File "currentlyPlayingVideoPosition"; holds the current episode's index in episodeList as a
     * decimal string.
     */
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences.Editor playingPositionEditor;
    /**
     * Per-track preference files; their editors are cleared in onCreate and again before each next
     * or previous episode starts, so track choices do not carry over from one episode to the next.
     */
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences videoTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor videoTrackEditor;
    private SharedPreferences.Editor subtitleTrackEditor;
    /**
     * File "currentSeekTime" holding a playback position in milliseconds as a string; it is reset
     * to "0" in onCreate and onBackPressed and written with the live position by saveSeekTime and
     * onStop.
     */
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    private PopupWindow subtitlePopup;
    private SimpleDateFormat timeFormatter;
    public View playButton;
    public View pauseButton;
    public View prevButton;
    public View nextButton;
    public View listButton;
    public View aspectButton;
    public View subtitleButton;
    public View audioButton;
    public View softwareDecoderButton;
    public View hardwareDecoderButton;
    public View fastForwardButton;
    public View rewindButton;
    public View infoButton;
    ProgressBar progressBar;
    ProgressBar loader;
    ProgressBar listViewLoader;
    public LinearLayout seekTimeLayout;
    LinearLayout channelJumpLayout;
    LinearLayout seekOverlay;
    LinearLayout statusLayout;
    LinearLayout hideLayout1;
    LinearLayout hideLayout4;
    LinearLayout epg1Box;
    LinearLayout epg2Box;
    LinearLayout epg3Box;
    LinearLayout epg4Box;
    LinearLayout noGuideLayout;
    LinearLayout epgLoaderLayout;
    public RelativeLayout middleLayout;
    public RelativeLayout categoriesLayout;
    RelativeLayout videoBoxLayout;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    RelativeLayout hideLayout5;
    RelativeLayout hideLayout6;
    RelativeLayout footerLayout;
    public ImageView channelLogo;
    Toolbar toolbar;
    SeekBar seekBar;
    SearchView searchView;
    AppBarLayout appBar;
    Menu optionsMenu;
    MenuItem searchItem;
    public TextView currentProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    public TextView categoriesView;
    TextView noStreamText;
    TextView noRecordText;
    TextView displayText;
    TextView seekOverlayText;
    TextView channelJumpText;
    TextView statusText;
    TextView epg1DateText;
    TextView epg2DateText;
    TextView epg3DateText;
    TextView epg4DateText;
    TextView epg1ProgramText;
    TextView epg2ProgramText;
    TextView epg3ProgramText;
    TextView epg4ProgramText;
    TextView dateText;
    TextView timeText;
    TextView videoWidthText;
    TextView videoHeightText;
    TextView videoMarginRightText;

    private TextView overlayInfoText;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    TextView noVideoTrackText;

    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;

    SurfaceView subtitleSurface;

    private AppCompatImageView categoryBackButton;
    private AppCompatImageView categoryForwardButton;

    RecyclerView recyclerView;
    ChannelListAdapter adapter;
    private ArrayList<Channel> liveList;
    private ArrayList<Channel> searchList;
    private ArrayList<Channel> recentList;
    private ArrayList<EpgProgram> seriesList;
    private ArrayList<EpgProgram> epgList;
    private ArrayList<EpgProgram> filterList;
    private ArrayList<EpgProgram> favoriteList;
    private ArrayList<EpgProgram> tempList;

    /**
     * Runs the delayed start of a newly chosen episode 1.5 seconds after a next or previous press;
     * its pending work is removed on every new press and in onDestroy.
     */
    Handler nextHandler;
    /**
     * Carries only the auto-hide runnable, so clearing all of its callbacks cancels exactly that
     * timer.
     */
    Handler hideControlsHandler;
    Handler scheduleHandler;
    Handler refreshHandler;
    Handler timeHandler;
    /**
     * Debounces rewind and fast-forward: each press replaces the pending seek, so the seek runs
     * one second after the last press.
     */
    Handler seekOverlayHandler;
    /**
     * Hides the seek overlay three seconds after a seek has been applied.
     */
    Handler seekHandler;
    /**
     * Runs ClockTask; started in onCreate and interrupted in onDestroy.
     */
    private Thread clockThread;

    private MediaController mediaController;
    private NSTIJKPlayerSeries playerView;

    /**
     * Prefix for episode stream addresses; the episode's video id, a dot and its extension are
     * appended to it.
     */
    public String baseUrl;
    public String allowedFormat;
    ChannelDatabase dbHelper;
    boolean wasPaused = false;
    boolean autoPlay = true;
    boolean ignoreQueryChange = false;
    boolean keepVisible = false;
    public boolean autoHide = true;

    public long hideDelay = 2500L;

    public boolean controlsEnabled = true;

    private int pageIndex = 0;
    /**
     * Ordered episodes of the series, replaced in onCreate by the repository's list; this order
     * defines what next and previous mean, including the wrap-around at both ends.
     */
    private List<Episode> episodeList = new ArrayList<>();
    private ArrayList<String> pendingNames = new ArrayList<>();

    public boolean seriesStarted = true;
    public boolean fullScreen = false;
    public boolean userNavigated = false;
    public boolean pendingSwitch = false;
    public boolean subtitlesEnabled = true;
    String filterText = "";
    String selectedLabel = "";
    /**
     * Video id of the episode shown now, derived from its episode code by AppUtils.getVideoId.
     */
    public int currentVideoId;
    private int selectedCategory = 0;
    StringBuilder overlayBuilder = new StringBuilder();
    int selectedIndex = -1;
    private Boolean playbackStarted = false;

    private String seriesUrl = "";
    /**
     * Set from the intent's "VIDEO_NUM" extra and then to the chosen episode's video id on each
     * next or previous press.
     */
    private int episodeNumber = 0;
    /**
     * Pending seek in milliseconds, built up from repeated presses; for example three fast-forward
     * presses within a second give 30000 and the overlay text "+30s", and it goes back to 0 once
     * the seek runs.
     */
    private int seekOffset = 0;
    /**
     * Episode to start when the activity resumes; it starts at the intent's "OPENED_STREAM_ID"
     * extra, with 0 when that is absent, and next or previous presses update it, so a resume
     * restarts the episode last chosen.
     */
    private int selectedVideoId = -1;


    /**
     * Linear search comparing each episode's derived video id with videoId; it returns 0 when
     * nothing matches, so an unknown id falls back to the first episode. With ids 101, 102, 103,
     * asking for 103 gives 2 and asking for 999 gives 0.
     */
    private int findEpisodeIndex(List<Episode> episodeList, int videoId) {

        for (int i = 0; i < episodeList.size(); i++) {
            if (AppUtils.getVideoId(episodeList.get(i).getEpisodeCode()) == videoId) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Builds a full-screen, focusable popup for choosing video, audio and subtitle tracks and
     * shows it only when a player view exists.
     */
    @SuppressLint("ResourceType")
    private void showSubtitlePopup(Context context) {

        if(playerView !=null) {
            RadioGroup subtitleRadioGroup = findViewById(R.id.subtitle_radio_group);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            // When the activity layout has a view with this id, the layout is attached to it and
            // that group is returned; otherwise the root is null and the newly inflated layout
            // itself is returned.
            View view = inflater.inflate(R.layout.subtitle_layout, subtitleRadioGroup);


            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(view);
            subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable so that remote D-pad and back keys go to the popup rather than to the
            // activity underneath.
            subtitlePopup.setFocusable(true);
            // Closing the popup brings back the player's immersive mode, since showing a window
            // can make the system bars appear again.
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (NSTIJKPlayerSeriesActivity.this.playerView != null) {
                        NSTIJKPlayerSeriesActivity.this.playerView.hideSystemUi();
                    }
                }
            });

            RelativeLayout rl_subtitle = view.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subtitle_group = view.findViewById(R.id.subtitle_radio_group);
            RadioGroup audio_group = view.findViewById(R.id.audio_radio_group);
            RadioGroup video_group = view.findViewById(R.id.video_radio_group);
            noAudioTrackText = view.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = view.findViewById(R.id.tv_no_subtitle_track);
            noVideoTrackText = view.findViewById(R.id.tv_no_video_track);
            subtitleDelayPlus = view.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = view.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = view.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = view.findViewById(R.id.bt_browse_subtitle);


            if(playerView !=null){
                // Hands the three radio groups, the popup and the three no-track labels to the
                // player view, which fills them in for the current stream.
                playerView.populateTrackOptions(video_group, audio_group, subtitle_group, subtitlePopup, noVideoTrackText,noAudioTrackText, noSubtitleTrackText);
            }

            subtitlePopup.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }



    /**
     * Starts the episode whose video id is startVideoId, or the first episode when none matches,
     * and does nothing for a null or empty list. The address is baseUrl followed by the video id,
     * a dot and the extension; an episode with id 1234 and extension "mkv" gives baseUrl +
     * "1234.mkv". The index is given to the player first so that later next and previous presses
     * count from this episode.
     */
    private void playEpisode(List<Episode> episodes, int startVideoId) {
        if (episodes == null || episodes.size() <= 0) {
            return;
        }

        int index = findEpisodeIndex(episodes, startVideoId);
        String name = episodes.get(index).getTitle();
        String episodeCode = episodes.get(index).getEpisodeCode ();
        int videoId = AppUtils.getVideoId(episodeCode);
        String extension = episodes.get(index).getExtension();

        // Records the list position on the player, which playPrevious and playNext read to step
        // through the series.
        playerView.setCurrentWindowIndex(index);
        if (playingVideoEditor != null) {
            playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(index).getEpisodeCode()));
            playingVideoEditor.apply();
        }
        if (playingPositionEditor != null) {
            playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
            playingPositionEditor.apply();
        }

        currentVideoId = videoId;
        playerView.setTitle(episodeCode + " - " + name);
        // Keeps the player's current full-screen state so the new stream opens in the same mode.
        if (playerView.getFullScreenValue()) {
            fullScreen = playerView.getFullScreenValue();
        } else {
            fullScreen = false;
        }
        // Stops the old stream before the new address is set, so that only one stream is open at a
        // time.
        playerView.stopPlayback();
        Uri uri = Uri.parse(baseUrl + videoId + "." + extension);
        playerView.setVideoUri(uri, fullScreen, name);
        // Clears the player's retry counters and seek-bar setup so that state from the previous
        // stream does not affect the new one.
        playerView.retryCount = 0;
        playerView.retrying = false;
        playerView.subtitleEnabled = true;
        playerView.seekBarConfigured = false;
        playerView.start();
        hideControls();
    }


    /**
     * Hides the controls after seven seconds. Callers cancel first, so only one hide is ever
     * pending and each interaction restarts the full delay. The watermark is shown again when the
     * configuration enables it.
     */
    private void scheduleHideControls() {
        hideControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
                if (AppConfig.showWatermark) {
                    findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
                }
            }
        }, 7000L);

    }


    /**
     * Passing null removes every pending runnable on this handler, which holds only the auto-hide
     * task.
     */
    private void cancelHideControls() {
        hideControlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * During playback the pause button is the only one of the pair that is visible, so pressing
     * the same spot toggles.
     */
    private void showPauseState() {
        playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the play button while paused, together with the watermark when the configuration
     * enables it.
     */
    private void showPlayState() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        if (AppConfig.showWatermark) {
            findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the current position in milliseconds under "currentSeekTime"; the decoder buttons
     * call it just before they reopen the video.
     */
    private void saveSeekTime(){

        if(playerView !=null){

            long currentSeek = playerView.getCurrentPosition();
            seekPrefs = getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(currentSeek));
            seekEditor.apply();
        }

    }

    /**
     * Moves the player's episode index back by one and wraps to the last episode from the first:
     * with five episodes, index 0 becomes 4. It only changes the index; onClick then loads and
     * starts that episode.
     */
    private void playPrevious() {

        int index = playerView.getCurrentWindowIndex();
        if (index == 0) {
            playerView.setCurrentWindowIndex(episodeList.size() - 1);
        } else {
            playerView.setCurrentWindowIndex(index - 1);
        }
    }

    /**
     * Moves the player's episode index forward by one and wraps to the first episode after the
     * last: with five episodes, index 4 becomes 0.
     */
    private void playNext() {

        int index = playerView.getCurrentWindowIndex();
        if (index == episodeList.size() - 1) {
            playerView.setCurrentWindowIndex(0);
        } else {
            playerView.setCurrentWindowIndex(index + 1);
        }
    }

    /**
     * Raises ignoreQueryChange so the search listener skips its next query-change callback, such
     * as one caused by collapsing, instead of filtering the list on it.
     */
    private void collapseSearch() {
        ignoreQueryChange = true;

        toolbar.collapseActionView();
        if (noRecordText != null) {
            // keepVisible lets callers keep the "no record" message on screen while the search
            // closes.
            if (!keepVisible) {
                noRecordText.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Replaces the picture with the "no channel found" status and hides the subtitle surface and
     * the watermark; onResume uses it when there are no episodes.
     */
    public void showNoChannelFound() {
        hideControls();
        if (subtitleSurface != null) subtitleSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
        if (AppConfig.showWatermark) {
            findViewById(R.id.watrmrk).setVisibility(View.GONE);
        }
    }


    /**
     * Called from the clock thread, so the view updates are posted to the UI thread, which is the
     * only thread allowed to change views.
     */
    public void updateClock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String now = Calendar.getInstance().getTime().toString();
                    String formattedTime = AppUtils.getCurrentTime(context);
                    String formattedDate = AppUtils.formatDate(now);
                    if (timeText != null) {
                        timeText.setText(formattedTime);
                    }
                    if (dateText != null) {
                        dateText.setText(formattedDate);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows the top bar, the button row and the seek bar together; onClick decides whether a press
     * acts or only reveals the controls by checking whether the button row is visible.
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
     * Hides the same three views as showControls; the watermark stays visible whenever the
     * configuration enables it.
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
     * Sets up the on-screen state after an episode is started: immersive mode, visible subtitles,
     * settings panel hidden, full-screen mode applied, then the controls shown with a fresh
     * seven-second hide timer.
     */
    public void startPlayback() {
        playerView.hideSystemUi();
        if (playerView != null) {
            if (playerView.subtitleView != null) {
                playerView.subtitleView.setVisibility(View.VISIBLE);
            }
        }

        settingsLayout.setVisibility(View.GONE);
        playerView.setFullScreen(fullScreen);
        cancelHideControls();
        showControls();
        scheduleHideControls();
    }


    /**
     * The first back press while the controls are showing only hides them; the next one leaves the
     * activity. The saved seek time is reset to "0" on every back press, including the first one.
     */
    @Override
    public void onBackPressed() {

        if(context!=null){

            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }

        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    /**
     * Shared handler for the player buttons, also reached from remote keys through performClick.
     * For most buttons, a press while the controls are hidden only shows them and restarts the
     * hide timer, and the action runs only when the controls are already visible.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Starts playback and swaps to the pause button, moving focus there so that a remote
            // can press it next.
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playButton != null) {
                        playerView.start();
                        showPauseState();
                        pauseButton.requestFocus();

                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (pauseButton != null) {
                        playerView.pause();
                        showPlayState();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Stops the current stream at once, starts the chosen episode 1.5 seconds later, and
            // removes any pending start first, so that several quick presses start only the last
            // episode chosen.
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerView != null && episodeList != null && episodeList.size() != 0) {
                        prevButton.requestFocus();
                        nextHandler.removeCallbacksAndMessages(null);
                        playPrevious();
                        userNavigated = true;
                        int index = playerView.getCurrentWindowIndex();
                        // Returns without changes when the player's index is past the end of the
                        // list.
                        if (episodeList == null || index > episodeList.size() - 1) {
                            return;
                        } else {
                            String name = episodeList.get(index).getTitle();
                            String episodeCode = episodeList.get(index).getEpisodeCode();
                            playerView.setTitle(episodeCode + " - " + name);
                            episodeNumber = AppUtils.getVideoId(episodeCode);
                            selectedVideoId = AppUtils.getVideoId(episodeCode);
                            playerView.stopPlayback();
                            // The index, name and list are read inside the delayed task, so it
                            // starts the episode that was chosen at the time of this press.
                            nextHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears the stored track choices so the new episode opens
                                    // with its own default tracks.
                                    audioTrackEditor.clear();
                                    audioTrackEditor.apply();
                                    videoTrackEditor.clear();
                                    videoTrackEditor.apply();
                                    subtitleTrackEditor.clear();
                                    subtitleTrackEditor.apply();
                                    Uri uri = Uri.parse(baseUrl + AppUtils.getVideoId(episodeList.get(index).getEpisodeCode()) + "." + episodeList.get(index).getExtension());
                                    playerView.setVideoUri(uri, fullScreen, name);
                                    playerView.retryCount = 0;
                                    playerView.retrying = false;
                                    playerView.subtitleEnabled = false;
                                    playerView.seekBarConfigured = false;
                                    playerView.start();
                                }
                            }, 1500L);

                            // The current id and the stored code and position are updated at once,
                            // before the delayed start runs.
                            currentVideoId = AppUtils.getVideoId(episodeList.get(index).getEpisodeCode());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(episodeList.get(index).getEpisodeCode()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                playingPositionEditor.apply();
                            }

                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Acts only while playing. Each press subtracts 10 seconds from the pending offset and
            // shows it; the seek runs one second after the last press and never goes below 0. From
            // position 5000 ms, two presses give -20000 and the text "-20s", and because 5000 -
            // 20000 is negative the player seeks to 0.
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerView != null && playerView.isPlaying()) {
                        seekOverlayHandler.removeCallbacksAndMessages(null);
                        seekOffset -= 10 * 1000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            // A negative offset already carries its minus sign, and zero shows as
                            // "0s".
                            seekOverlayText.setText("" + (seekOffset / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekOverlayHandler.postDelayed(() -> {
                            playerView.seekTo(playerView.getCurrentPosition() + seekOffset > 0 ? playerView.getCurrentPosition() + seekOffset : 0);
                            seekOffset = 0;
                            seekHandler.removeCallbacksAndMessages(null);
                            seekHandler.postDelayed(() -> {
                                seekOverlay.setVisibility(View.GONE);
                            }, 3000);
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Same debounce as rewind but adds 10 seconds per press; it runs whether or not
            // playback is active, and the target is the current position plus the offset with no
            // upper limit.
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerView != null) {
                        seekOverlayHandler.removeCallbacksAndMessages(null);
                        seekOffset += 10 * 1000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText("" + (seekOffset / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekOverlayHandler.postDelayed(() -> {
                            playerView.seekTo(playerView.getCurrentPosition() + seekOffset);
                            seekOffset = 0;
                            seekHandler.removeCallbacksAndMessages(null);
                            seekHandler.postDelayed(() -> {
                                seekOverlay.setVisibility(View.GONE);
                            }, 3000);
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Mirrors the previous-episode case with playNext; the stream stops at once and the
            // new episode starts 1.5 seconds later, and only the last of several quick presses
            // starts.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerView != null && episodeList != null && episodeList.size() != 0) {
                        nextButton.requestFocus();
                        nextHandler.removeCallbacksAndMessages(null);
                        userNavigated = true;
                        playNext();
                        int index = playerView.getCurrentWindowIndex();
                        if (episodeList == null || index > episodeList.size() - 1) {
                            return;
                        } else {
                            String name = episodeList.get(index).getTitle();
                            String episodeCode = episodeList.get(index).getEpisodeCode();
                            episodeNumber = AppUtils.getVideoId(episodeCode);
                            selectedVideoId = AppUtils.getVideoId(episodeCode);
                            playerView.setTitle(episodeCode + " - " + name);
                            playerView.stopPlayback();
                            nextHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    audioTrackEditor.clear();
                                    audioTrackEditor.apply();
                                    videoTrackEditor.clear();
                                    videoTrackEditor.apply();
                                    subtitleTrackEditor.clear();
                                    subtitleTrackEditor.apply();
                                    Uri uri = Uri.parse(baseUrl + AppUtils.getVideoId(episodeList.get(index).getEpisodeCode()) + "." + episodeList.get(index).getExtension());
                                    playerView.setVideoUri(uri, fullScreen, name);
                                    playerView.subtitleEnabled = false;
                                    playerView.seekBarConfigured = false;
                                    playerView.retryCount = 0;
                                    playerView.retrying = false;
                                    playerView.start();
                                }
                            }, 1500L);

                            currentVideoId = AppUtils.getVideoId(episodeList.get(index).getEpisodeCode());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(episodeList.get(index).getEpisodeCode()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                playingPositionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Opens the track popup only when the controls were already showing.
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    showSubtitlePopup(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // When the controls are visible, this only shows the media information and leaves the
            // hide timer running.
            case R.id.exo_info:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    if (playerView != null) {
                        playerView.showMediaInfo();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.vlc_exo_audio:

                break;

            // Pressing the software decoder button switches to the hardware decoder: the buttons
            // swap, the position is saved, the hardware decoder's display string is stored under
            // "pref.using_media_codec", and the player reopens and restarts the video.
            case R.id.exo_decoder_sw:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    softwareDecoderButton.setVisibility(View.GONE);
                    hardwareDecoderButton.setVisibility(View.VISIBLE);
                    if (playerView != null) {
                        hardwareDecoderButton.requestFocus();
                        saveSeekTime();
                        codecPrefs = getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
                        codecEditor = codecPrefs.edit();
                        if (codecEditor != null) {
                            codecEditor.putString("pref.using_media_codec", getResources().getString(R.string.hardware_decoder));
                            codecEditor.apply();
                            // Marks the reopen as a decoder switch before openVideo, whichever
                            // branch runs.
                            playerView.decoderSwitched = true;
                            playerView.openVideo();
                            playerView.start();
                        } else {
                            playerView.decoderSwitched = true;
                            playerView.openVideo();
                            playerView.start();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // The reverse of the case above: stores the software decoder's display string and
            // reopens the video.
            case R.id.exo_decoder_hw:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    hardwareDecoderButton.setVisibility(View.GONE);
                    softwareDecoderButton.setVisibility(View.VISIBLE);
                    if (playerView != null) {
                        softwareDecoderButton.requestFocus();
                        saveSeekTime();
                        codecPrefs = getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
                        codecEditor = codecPrefs.edit();
                        if (codecEditor != null) {
                            codecEditor.putString("pref.using_media_codec", getResources().getString(R.string.software_decoder));
                            codecEditor.apply();
                            playerView.decoderSwitched = true;
                            playerView.openVideo();
                            playerView.start();
                        } else {
                            playerView.decoderSwitched = true;
                            playerView.openVideo();
                            playerView.start();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerView != null) {
                        playerView.toggleAspectRatio();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            // Shows or hides the toolbar whether or not the controls are visible, then takes focus
            // so that remote keys reach it.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;

            // A tap on the video area reapplies the playback layout and shows the controls.
            case R.id.app_video_box:
                startPlayback();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_series);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        codecPrefs = context.getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
        formatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        subtitleTrackPrefs = context.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        audioTrackPrefs = context.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        videoTrackPrefs = context.getSharedPreferences("currentVideoTrack", Context.MODE_PRIVATE);
        audioTrackEditor = audioTrackPrefs.edit();
        videoTrackEditor = videoTrackPrefs.edit();
        subtitleTrackEditor = subtitleTrackPrefs.edit();
        // Starts each session with no stored audio, video or subtitle track choice.
        audioTrackEditor.clear();
        audioTrackEditor.apply();
        videoTrackEditor.clear();
        videoTrackEditor.apply();
        subtitleTrackEditor.clear();
        subtitleTrackEditor.apply();

        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = formatPrefs.getString("allowedFormat", "");


        String serverUrl = loginPrefs.getString("serverUrl", "");
        String portNumber = loginPrefs.getString("serverPort", "");
        // Intent extras: the stream id picks the first episode through onResume, and a missing
        // value becomes 0, which falls back to the first episode.
        selectedVideoId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        episodeNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        int catId = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        episodeNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        String streamType = getIntent().getStringExtra("STREAM_TYPE");
        String channelName = getIntent().getStringExtra("VIDEO_TITLE");
        String epgChannelId = getIntent().getStringExtra("EPG_CHANNEL_ID");
        String channelLogoUrl = getIntent().getStringExtra("EPG_CHANNEL_LOGO");

        seriesUrl = "http://" + serverUrl + ":" + portNumber + "/series/" + username + "/" + password + "/";
        baseUrl = AppUtils.buildBaseUrl(seriesUrl);

        dbHelper = new ChannelDatabase(this);
        preferenceStore = new PreferenceStore(context);
        // Each handler is created on the UI thread, so every runnable posted to them runs there
        // and may change views.
        nextHandler = new Handler();
        hideControlsHandler = new Handler();
        scheduleHandler = new Handler();
        refreshHandler = new Handler();
        timeHandler = new Handler();
        seekOverlayHandler = new Handler();
        seekHandler = new Handler();

        playerView = findViewById(R.id.video_view);
        seekBar = findViewById(R.id.vlcSeekbar);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        // The second argument turns off the controller's own fast-forward and rewind buttons; this
        // activity has its own buttons for seeking.
        mediaController = new MediaController(NSTIJKPlayerSeriesActivity.this, false);
        playerView.setMediaController(mediaController);

        // Passes the activity, seek bar and text display to the player view; it has to run after
        // those views are found.
        playerView.setupViews(NSTIJKPlayerSeriesActivity.this, playerView, seekBar, displayText);
        progressBar = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);
        categoryBackButton = findViewById(R.id.btn_category_back);
        categoryForwardButton = findViewById(R.id.btn_category_fwd);
        categoriesView = findViewById(R.id.tv_categories_view);
        recyclerView = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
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
        footerLayout = findViewById(R.id.rl_footer_info);
        videoBoxLayout = findViewById(R.id.rl_video_box);
        epg1Box = findViewById(R.id.ll_epg1_box);
        epg2Box = findViewById(R.id.ll_epg2_box);
        epg3Box = findViewById(R.id.ll_epg3_box);
        epg4Box = findViewById(R.id.ll_epg4_box);
        noGuideLayout = findViewById(R.id.ll_no_guide);
        epgLoaderLayout = findViewById(R.id.ll_epg_loader);
        epg1DateText = findViewById(R.id.tv_epg1_date);
        epg2DateText = findViewById(R.id.tv_epg2_date);
        epg3DateText = findViewById(R.id.tv_epg3_date);
        epg4DateText = findViewById(R.id.tv_epg4_date);
        epg1ProgramText = findViewById(R.id.tv_epg1_program);
        epg2ProgramText = findViewById(R.id.tv_epg2_program);
        epg3ProgramText = findViewById(R.id.tv_epg3_program);
        epg4ProgramText = findViewById(R.id.tv_epg4_program);
        dateText = findViewById(R.id.date);
        timeText = findViewById(R.id.time);
        videoWidthText = findViewById(R.id.tv_video_width);
        videoHeightText = findViewById(R.id.tv_video_height);
        videoMarginRightText = findViewById(R.id.tv_video_margin_right);
        overlayInfoText = findViewById(R.id.player_overlay_info);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);
        seekBar = findViewById(R.id.vlcSeekbar);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        listViewLoader = findViewById(R.id.pb_listview_loader);
        adapter = new ChannelListAdapter(this);
        recyclerView.setAdapter(adapter);
        // The "no stream" text shows when the adapter is empty, and while it is visible the search
        // listener skips filtering.
        noStreamText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        // Loads the IJK native libraries before any playback; profileBegin here is paired with
        // profileEnd in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        toolbar.inflateMenu(R.menu.menu_search);
        appBar.requestFocusFromTouch();
        setSupportActionBar(toolbar);

        // Starts the clock loop once the date and time views have been found.
        clockThread = new Thread(new ClockTask());
        clockThread.start();
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");

        timeFormatter = new SimpleDateFormat(timeFormat, Locale.US);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        categoriesLayout = findViewById(R.id.rl_categories_view);
        categoryBackButton.setOnClickListener(this);
        categoryForwardButton.setOnClickListener(this);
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
        softwareDecoderButton = findViewById(R.id.exo_decoder_sw);
        if (softwareDecoderButton != null) {
            softwareDecoderButton.setOnClickListener(this);
        }
        hardwareDecoderButton = findViewById(R.id.exo_decoder_hw);
        if (hardwareDecoderButton != null) {
            hardwareDecoderButton.setOnClickListener(this);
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


        liveList = new ArrayList<>();
        searchList = new ArrayList<>();
        recentList = new ArrayList<>();
        seriesList = new ArrayList<>();
        epgList = new ArrayList<>();
        filterList = new ArrayList<>();
        favoriteList = new ArrayList<>();
        tempList = new ArrayList<>();


        // The episodes come from the repository's shared singleton; when the list is empty,
        // onResume shows "no channel found" instead of playing.
        episodeList = DataRepository.getInstance().getEpisodes();

        // Resets the stored position so that a new session does not carry an old seek time.
        seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();

    }


    /**
     * The second menu item must carry a submenu that contains R.id.empty, since it is read by
     * position. Each action-menu child of the toolbar is then centred vertically.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        toolbar.inflateMenu(R.menu.menu_search);
        optionsMenu = menu;
        searchItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ((Toolbar.LayoutParams) toolbar.getChildAt(i).getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            }
        }

        return true;
    }

    // Refreshes the date and time views every half second until interrupted.
    class ClockTask implements Runnable {
        ClockTask() {
        }

        @Override
        public void run() {
            // The loop runs until the thread is interrupted; each pass posts one clock update and
            // then sleeps.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt during sleep clears the interrupt flag as the exception is
                    // thrown, so the flag is set again here; that ends the loop on the next check.
                    Thread.currentThread().interrupt();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Stops the clock thread, drops the pending hide and the pending episode start, and stops
     * playback, so that no delayed task touches the player after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockThread.interrupt();
        cancelHideControls();
        nextHandler.removeCallbacksAndMessages(null);
        if (playerView != null) {
            playerView.stopPlayback();
        }
    }

    /**
     * Channel up and down change episode by clicking next or previous. The controls are shown
     * first, so onClick sees them visible and runs the change rather than only revealing them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            default:
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_CHANNEL_UP: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;
            }

            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;
            }
        }
    }


    /**
     * firstPress is true only for a key's first event, with a repeat count of 0, so held keys do
     * not toggle playback again and again.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean firstPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            // Left and right only restart the hide timer, so moving focus between buttons keeps
            // the controls on screen without showing them when hidden.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            // Up and down step through episodes in the same way as the channel keys.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;

            // Center or Enter hides the controls when they are showing; otherwise it shows them
            // and focuses pause while playing or play while paused.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                    return true;
                }
                cancelHideControls();
                showControls();
                scheduleHideControls();
                (playerView.isPlaying() ? pauseButton : playButton).requestFocus();
                return true;
            // Rewind and step-back keys reveal the controls first so that the click on exo_rew
            // seeks instead of only showing them.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;

            // Toggle keys start playback on a first press while paused; any other press, held
            // repeats included, pauses.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (firstPress && !playerView.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerView.start();
                    showPauseState();
                    pauseButton.requestFocus();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerView.pause();
                    showPlayState();
                    playButton.requestFocus();
                }
                return true;

            // Play only starts playback on a first press while paused and never pauses.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (firstPress && !playerView.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerView.start();
                    showPauseState();
                    this.pauseButton.requestFocus();
                }
                return true;

            // Pause and stop both only pause, on a first press while playing; the stream stays
            // open.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (firstPress && playerView.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerView.pause();
                    showPlayState();
                    this.playButton.requestFocus();
                }
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }


    /**
     * Returning false leaves navigation drawer items unselected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    /**
     * Closes the search first, then checks each menu id in turn; only the search item returns
     * early, and every other item also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        collapseSearch();
        searchItem = item;
        int id = item.getItemId();

        // Going home opens the dashboard and finishes this player; settings opens on top of it, so
        // onResume runs again on return.
        if (id == R.id.nav_home) {
            Intent mainActivity = new Intent(this, NewDashboardActivity.class);
            startActivity(mainActivity);
            finish();
        }
        if (id == R.id.nav_settings) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
        }
        if (id == R.id.action_logout1) {
            if (context != null) {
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
                        }).show();
            }
        }
        // Sets up the search field each time the search item is chosen; typed text filters the
        // channel adapter only when its list is not empty.
        if (id == R.id.action_search) {
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(final String newText) {
                    // Skips and resets the flag raised by collapseSearch, so that exactly one
                    // callback is ignored.
                    if (ignoreQueryChange) {
                        ignoreQueryChange = false;
                        return false;
                    }
                    noRecordText.setVisibility(View.GONE);
                    if (adapter != null && noStreamText != null) {
                        if (noStreamText.getVisibility() != View.VISIBLE) {
                            adapter.getFilter().filter(newText);
                        }
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
            return true;
        }
        // Asks for confirmation before AppUtils reloads channels and video on demand.
        if (id == R.id.menu_load_channels_vod1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    AppUtils.loadChannelsAndVod(context);

                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        // Asks for confirmation before AppUtils reloads the TV guide.
        if (id == R.id.menu_load_tv_guide1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.loadTvGuide(context);
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on first start and on every return to the activity, so each resume restarts the episode
     * in selectedVideoId and shows the controls. With no episodes, the "no channel found" status
     * is shown instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.restoreSession(context);
        collapseSearch();
        if (playerView != null) {
            playerView.hideSystemUi();


            if (episodeList != null && episodeList.size() != 0) {
                playEpisode(episodeList, selectedVideoId);
            } else {
                showNoChannelFound();
            }
            startPlayback();
        }


    }

    /**
     * Saves the playback position in milliseconds, then either releases the player or lets it keep
     * playing in the background, depending on the player's own setting. profileEnd pairs with
     * profileBegin in onCreate, and the superclass call comes last, after the player work.
     */
    @Override
    protected void onStop() {
        if (playerView != null) {

            long currentSeek = playerView.getCurrentPosition();
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(currentSeek));
            seekEditor.apply();

            if (!playerView.isBackgroundPlayEnabled()) {
                playerView.stopPlayback();
                playerView.release(true);
                playerView.stopBackgroundPlay();
            } else {
                playerView.enterBackground();
            }

            IjkMediaPlayer.native_profileEnd();
        }
        super.onStop();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Switches a view between visible and gone; a view that is INVISIBLE is left unchanged.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }
}
