/*
 * Plays an archived (timeshift) programme in an IJK-based video view and gives it on-screen
 * controls that hide after a delay, a live clock, a track-selection popup, decoder switching and
 * buffered seeking. onCreate reads login and format preferences and intent extras, builds the
 * timeshift base URL and wires views and click listeners. onResume appends the stream index and
 * file extension to that URL and starts playback each time the activity comes back. Clicks and
 * remote keys restart a 7-second hide timer on hideHandler, and the playback position is stored in
 * the "currentSeekTime" preferences around decoder switches, stop and back navigation.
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
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppConfig;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.ChannelListAdapter;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.NSTIJKPlayerArchive;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Registers as navigation, surface and click listener. The navigation and surface callbacks do
 * nothing, so onClick and the key handlers carry all user interaction.
 */
public class NSTIJKPlayerArchiveActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener{

    /**
     * Builds a full-window, focusable popup from subtitle_layout and looks up its views. It then
     * passes the video, audio and subtitle radio groups, the popup and the three empty-track
     * labels to the player's populateTrackOptions, and only after that shows the popup. A new
     * PopupWindow is created on every call, and the field keeps only the latest one.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleMenu(Context context) {
        // Without a player there are no tracks to list, so the whole menu is skipped.
        if (playerView!=null){
            RadioGroup radioGroup = findViewById(R.id.subtitle_radio_group);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            assert layoutInflater != null;
            View subtitleLayout = layoutInflater.inflate(R.layout.subtitle_layout, radioGroup);
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(subtitleLayout);
            subtitlePopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            subtitlePopup.setFocusable(true);
            // A focusable popup takes focus from the player, so on dismiss hideSystemUi is applied
            // to the player again.
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (playerView!=null){
                        playerView.hideSystemUi();
                    }
                }
            });
            // The delay buttons, delay label and browse button are kept in fields so other code
            // can reach the views of the popup that is currently open.
            subtitleDelayPlus = subtitleLayout.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayMinus = subtitleLayout.findViewById(R.id.subtitle_delay_minus);
            subtitleDelayText = subtitleLayout.findViewById(R.id.subtitle_delay_ms);
            browseSubtitleButton = subtitleLayout.findViewById(R.id.bt_browse_subtitle);
            RelativeLayout subtitleLayoutParent = subtitleLayout.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subTitleRadioGroup = subtitleLayout.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioTrackRadioGroup = subtitleLayout.findViewById(R.id.audio_radio_group);
            RadioGroup videoTrackRadioGroup = subtitleLayout.findViewById(R.id.video_radio_group);
            noAudioTrackText = subtitleLayout.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = subtitleLayout.findViewById(R.id.tv_no_subtitle_track);
            noVideoTrackText = subtitleLayout.findViewById(R.id.tv_no_video_track);
            if (playerView!=null){
                // Track options are filled in before showAtLocation, so the groups are already
                // populated when the popup first appears.
                playerView.populateTrackOptions(videoTrackRadioGroup, audioTrackRadioGroup, subTitleRadioGroup, subtitlePopup, noVideoTrackText, noAudioTrackText, noSubtitleTrackText);
            }
            // Width and height are MATCH_PARENT, so the popup covers the window no matter which
            // gravity is used, with zero offsets.
            subtitlePopup.showAtLocation(subtitleLayout, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }
    /**
     * Holds the most recently built track popup. It is replaced each time showSubtitleMenu runs.
     */
    private PopupWindow subtitlePopup;
    /**
     * The IJK video view taken from the layout in onCreate. It plays the stream, lists tracks,
     * reopens on a decoder switch and reports the position.
     */
    private NSTIJKPlayerArchive playerView;
    ProgressBar listLoader;
    public Context activityContext;
    public String fileExtension;
    public RelativeLayout categoriesLayout;
    public TextView categoriesView;
    private SharedPreferences loginPrefs, loginPrefsAlt;
    ChannelDatabase channelLoader;
    ChannelListAdapter searchAdapter;
    public RelativeLayout middle;
    private SimpleDateFormat timeFormat;
    private static SharedPreferences timeFormatPrefs;
    RecyclerView recyclerView;
    ProgressBar loader;
    Toolbar toolbar;
    SearchView searchView;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBarLayout;
    RelativeLayout settingsLayout;
    private AppCompatImageView categoryBackButton, categoryForwardButton;
    private SharedPreferences formatPrefs;
    private PreferenceStore sessionManager;
    /**
     * Preference files for the codec choice, the chosen tracks, the playing video and the seek
     * position. The track files are cleared in onCreate and the seek file is rewritten on several
     * lifecycle events.
     */
    private SharedPreferences codecPrefs, audioTrackPrefs, subtitleTrackPrefs, videoTrackPrefs, playingVideoPrefs, playingPositionPrefs, seekPrefs;
    private SharedPreferences.Editor videoTrackEditor, audioTrackEditor, subtitleTrackEditor, playingVideoEditor, playingPositionEditor, seekPrefsEditor;
    SharedPreferences.Editor codecPrefsEditor;
    TextView timeText;
    private TextView playerOverlayText;
    public View playButton, pauseButton, nextButton, prevButton, listButton, aspectRatioButton, subtitleButton, audioButton, swDecoderButton, hwDecoderButton, infoButton;
    boolean isLoading = false;
    SurfaceView subtitlesSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    SeekBar seekBar;
    public ImageView channelLogo;
    public TextView currentProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    public LinearLayout seekbarTimeLayout;
    ProgressBar progressBar;
    boolean controlsShown = true;
    boolean suppressSearch = false;
    boolean noRecordShown = false;
    public boolean autoHideEnabled = true;
    public long hideDelayMs = 2500;
    public boolean seekEnabled = true;

    private int pendingOffset = 0;
    public boolean playOnStart = true;
    /**
     * Passed to setFullScreen in resetPlayback and to setVideoUri in onResume. It starts as false,
     * and because it is public it can be changed from outside.
     */
    public boolean archiveReplay = false;
    public boolean wasPlaying = false;
    public boolean errorShown = false;
    TextView videoWidthText, videoHeightText, videoMarginRightText;
    public boolean loadOnCreate = true;
    String lastTitle = "";
    String lastSubtitle = "";
    private int pendingCount = 0;

    public View rewindButton;
    public View fastForwardButton;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    TextView noVideoTrackText;

    TextView epg1DateText, epg2DateText, epg3DateText, epg4DateText;
    TextView epg1ProgramText, epg2ProgramText, epg3ProgramText, epg4ProgramText;
    Handler mainHandler;
    Handler hideHandler;
    Handler timeHandler;
    Handler overlayHandler;
    Handler pollHandler;
    private Thread clockThread;
    LinearLayout channelJumpLayout;
    TextView channelJumpText;
    Menu menu;
    MenuItem searchMenuItem;
    /**
     * Copied from streamId at the end of onCreate. onResume puts it into the final URL as the file
     * name before the extension.
     */
    public int streamIndex;
    /**
     * Base URL returned by AppUtils.buildBaseUrl for the timeshift path. onResume appends
     * "<streamIndex>.<fileExtension>" to it.
     */
    public String resolvedUrl;
    public String videoTitle;
    StringBuilder textBuffer = new StringBuilder();
    int selectedIndex = -1;
    private Boolean flagState = false;
    RelativeLayout skyLayout;
    LinearLayout hideLayout1;

    LinearLayout hideLayout4;
    RelativeLayout hideLayout5, hideLayout6, footerInfoLayout, videoBoxLayout;
    LinearLayout epg1Box, epg2Box, epg3Box, epg4Box;
    LinearLayout noGuideLayout, epgLoaderLayout;
    TextView dateText;
    Handler seekHandler;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;
    /**
     * Raw timeshift path built from the stored server, credentials and the programme stop and
     * start extras.
     */
    private String timeshiftUrl = "";
    private int videoNum = 0;
    private MediaController mediaController;
    /**
     * Pending relative seek in milliseconds. Fast-forward adds 10000 and rewind subtracts 10000.
     * The delayed seek runnable applies it once and then sets it back to 0.
     */
    private int seekOffset = 0;
    /**
     * Starts at -1 and is overwritten in onCreate by the OPENED_STREAM_ID extra, which defaults to
     * 0 when the extra is absent.
     */
    private int streamId = -1;
    private String streamStopTime = "";
    Handler seekResetHandler;

    /**
     * Returning false means no drawer item is shown as selected. This activity takes no action for
     * navigation items.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Posts one runnable that hides the controls 7000 ms later. Every caller in this class calls
     * cancelHideControls first, so at most one hide is pending and each interaction restarts the
     * full 7 seconds.
     */
    private void scheduleHideControls() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
                // The watermark stays visible after the controls hide whenever
                // AppConfig.showWatermark is set.
                if (AppConfig.showWatermark)
                    findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
            }
        }, 7000);
    }

    /**
     * Passing null removes every callback and message on hideHandler. Only the hide runnable is
     * posted there, so this cancels a pending auto-hide.
     */
    private void cancelHideControls() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only one of the two buttons is visible at a time. After playback starts, the pause button is
     * the one that can be pressed.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);

    }

    /**
     * Used after pausing, so the play button becomes the one that can be focused and pressed.
     */
    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        if (AppConfig.showWatermark)
            findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
    }

    /**
     * Writes the current position, in milliseconds and as a String, under "currentSeekTime". The
     * decoder-switch handlers call it right before openVideo.
     */
    private void saveSeekPosition() {
        if (playerView != null) {
            long pos = playerView.getCurrentPosition();
            // The preference handle and editor fields are fetched again here instead of reusing
            // the ones from onCreate. Either way they point to the same "currentSeekTime" file.
            seekPrefs = getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekPrefsEditor = seekPrefs.edit();
            seekPrefsEditor.putString("currentSeekTime", String.valueOf(pos));
            seekPrefsEditor.apply();
        }
    }

    /**
     * Sets suppressSearch before collapsing, so the first onQueryTextChange that follows returns
     * early instead of filtering the channel list.
     */
    private void collapseSearch() {
        suppressSearch = true;
        toolbar.collapseActionView();
        // The no-record label is hidden on collapse unless noRecordShown says it should stay.
        if (noRecordText != null && !noRecordShown) {
            noRecordText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires requestWindowFeature to run before any content is set, so it comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_archive);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        activityContext = this;
        // Both fields read the same "loginPrefs" file: one through the activity and one through
        // activityContext, which is the same object.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = activityContext.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        codecPrefs = activityContext.getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
        formatPrefs = activityContext.getSharedPreferences(
                "allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        subtitleTrackPrefs = activityContext.getSharedPreferences(
                "currentSubtitleTrack", Context.MODE_PRIVATE);
        audioTrackPrefs = activityContext.getSharedPreferences(
                "currentAudioTrack", Context.MODE_PRIVATE);
        videoTrackPrefs = activityContext.getSharedPreferences(
                "currentVideoTrack", Context.MODE_PRIVATE);
        // The stored audio, video and subtitle track choices are cleared on every open, so
        // selections made for an earlier video are not carried into this one.
        audioTrackEditor = audioTrackPrefs.edit();
        videoTrackEditor = videoTrackPrefs.edit();
        subtitleTrackEditor = subtitleTrackPrefs.edit();
        audioTrackEditor.clear();
        audioTrackEditor.apply();
        videoTrackEditor.clear();
        videoTrackEditor.apply();
        subtitleTrackEditor.clear();
        subtitleTrackEditor.apply();


        // Connection values come from preferences saved at login. A missing key gives an empty
        // string in the URL below.
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        fileExtension = formatPrefs.getString("allowedFormat", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        // A missing extra gives stream id 0, which later becomes the file name in the playback
        // URL.
        streamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getIntExtra("OPENED_CAT_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        String streamStartTime = getIntent().getStringExtra("STREAM_START_TIME");
        streamStopTime = getIntent().getStringExtra("STREAM_STOP_TIME");
        // The path has the form host:port/timeshift/username/password/stop/start/. The
        // STREAM_STOP_TIME extra fills the slot before the STREAM_START_TIME extra. For example,
        // with server "h", port "80", user "u", password "p", stop "60" and start "s", the path is
        // h:80/timeshift/u/p/60/s/ after the http scheme.
        timeshiftUrl = "http://" + serverUrl + ":" + serverPort + "/timeshift/" + username + "/" + password + "/" + streamStopTime + "/" + streamStartTime + "/";
        // The result is only the prefix. The stream-specific file name is added in onResume, not
        // here.
        resolvedUrl = AppUtils.buildBaseUrl(timeshiftUrl);

        channelLoader = new ChannelDatabase(this);
        sessionManager = new PreferenceStore(activityContext);
        // Each Handler is created on the UI thread and bound to its Looper, so every runnable
        // posted to them runs on the UI thread and can touch views.
        mainHandler = new Handler();
        hideHandler = new Handler();
        timeHandler = new Handler();
        overlayHandler = new Handler();
        pollHandler = new Handler();
        seekHandler = new Handler();
        seekResetHandler = new Handler();
        playerView = findViewById(R.id.video_view);
        seekBar = findViewById(R.id.vlcSeekbar);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        // The second argument disables the fast-forward buttons of MediaController. The activity
        // has its own ffwd and rewind buttons with buffered seeking.
        mediaController = new MediaController(this, false);
        playerView.setMediaController(mediaController);
        // Gives the player the seek bar and the text view it updates during playback.
        playerView.setupViews(this, playerView, seekBar, displayText);
        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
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
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        hideLayout1 = findViewById(R.id.ll_layout_to_hide_1);
        hideLayout4 = findViewById(R.id.ll_layout_to_hide_4);
        hideLayout5 = findViewById(R.id.rl_layout_to_hide_5);
        hideLayout6 = findViewById(R.id.rl_layout_to_hide_6);
        footerInfoLayout = findViewById(R.id.rl_footer_info);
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
        playerOverlayText = findViewById(R.id.player_overlay_info);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);
        seekBar = findViewById(R.id.vlcSeekbar);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        listLoader = findViewById(R.id.pb_listview_loader);
        searchAdapter = new ChannelListAdapter(this);
        recyclerView.setAdapter(searchAdapter);
        // The "no stream" label shows only when the adapter starts with zero items. While that
        // label is visible, search typing does not filter.
        noStreamText.setVisibility(searchAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);


        // The ijkplayer native libraries must be loaded before any native call.
        // native_profileBegin here pairs with native_profileEnd in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        toolbar.inflateMenu(R.menu.menu_search);
        appBarLayout.requestFocusFromTouch();
        setSupportActionBar(toolbar);
        // The clock thread runs ClockUpdater until onDestroy interrupts it.
        clockThread = new Thread(new ClockUpdater());
        clockThread.start();
        timeFormatPrefs = activityContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeformat = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeformat, Locale.US);
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        categoriesLayout = findViewById(R.id.rl_categories_view);
        categoryBackButton.setOnClickListener(this);
        categoryForwardButton.setOnClickListener(this);
        // Each lookup is null-checked because findViewById returns null when the current layout
        // has no view with that id.
        playButton = this.findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = this.findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        prevButton = this.findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = this.findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        listButton = this.findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectRatioButton = this.findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }

        subtitleButton = this.findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }

        swDecoderButton = this.findViewById(R.id.exo_decoder_sw);
        if (swDecoderButton != null) {
            swDecoderButton.setOnClickListener(this);
        }

        hwDecoderButton = this.findViewById(R.id.exo_decoder_hw);
        if (hwDecoderButton != null) {
            hwDecoderButton.setOnClickListener(this);
        }

        infoButton = this.findViewById(R.id.exo_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }

        audioButton = this.findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }
        // Repeating the lookups returns the same views, and setOnClickListener replaces the
        // previous listener rather than adding one. Each button therefore still has exactly one
        // listener: this activity.
        playButton = this.findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = this.findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        prevButton = this.findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = this.findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        fastForwardButton = this.findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
        }

        rewindButton = this.findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }

        listButton = this.findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectRatioButton = this.findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }

        subtitleButton = this.findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }


        audioButton = this.findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        middle = findViewById(R.id.middle);
        // The title joins the video number and title, so VIDEO_NUM 3 and VIDEO_TITLE "News" give
        // "3 - News". A missing title shows as "null".
        playerView.setTitle(videoNum + " - " + videoTitle);
        streamIndex = streamId;
        // The stored seek position is set to "0" when the player opens, so nothing starts from a
        // position left by an earlier video.
        seekPrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekPrefsEditor = seekPrefs.edit();
        seekPrefsEditor.putString("currentSeekTime", "0");
        seekPrefsEditor.apply();


    }

    /**
     * Hides the system bars, makes the player's subtitle view visible, closes the settings panel
     * and applies the fullscreen flag. It then shows the controls and restarts the hide timer.
     * onResume calls it after starting playback, and a click on app_video_box calls it too.
     */
    public void resetPlayback() {
        playerView.hideSystemUi();
        if (playerView != null && playerView.subtitleView != null) {
            playerView.subtitleView.setVisibility(View.VISIBLE);
        }
        settingsLayout.setVisibility(View.GONE);
        playerView.setFullScreen(archiveReplay);
        cancelHideControls();
        showControls();
        scheduleHideControls();

    }

    /**
     * Shows the three control areas (top bar, transport controls, seek bar with times), all looked
     * up by id on each call.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
        if (AppConfig.showWatermark)
            findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same three areas that showControls reveals. The watermark is set visible in both
     * methods, so it stays on screen either way.
     */
    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
        if (AppConfig.showWatermark)
            findViewById(R.id.watrmrk).setVisibility(View.VISIBLE);
    }

    /**
     * Switches only between GONE and VISIBLE. A view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The surface callbacks are required by SurfaceHolder.Callback but do nothing here. The video
     * view manages its own surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Most buttons follow one rule: when the controls are hidden, a press only reveals them and
     * restarts the hide timer, and the button's action runs only while the controls are already
     * visible. This stops a press from acting blindly on a button the user cannot see.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.app_video_box:
                resetPlayback();
                return;
            // The audio button is consumed here without any action. Audio tracks are chosen from
            // the popup opened by exo_subtitle.
            case R.id.vlc_exo_audio:
                return;
            case R.id.btn_list:
                if (appBarLayout != null) {
                    // Shows or hides the app bar that holds the search toolbar, then moves focus
                    // there so a remote can reach it.
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                return;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerView!=null){
                        // The player cycles to its next aspect-ratio mode on each press while the
                        // controls are visible.
                        playerView.toggleAspectRatio();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                return;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Opens the track popup, which covers subtitles, audio and video tracks.
                    showSubtitleMenu(activityContext);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                return;
            // The software button stores the hardware decoder string and swaps which decoder
            // button is shown. It saves the position, sets decoderSwitched, then reopens and
            // starts the video. apply() updates the in-memory preferences at once, so the new
            // value is already in place when openVideo runs.
            case R.id.exo_decoder_sw:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    hwDecoderButton.setVisibility(View.VISIBLE);
                    swDecoderButton.setVisibility(View.GONE);
                    if (playerView!=null){
                        hwDecoderButton.requestFocus();
                        saveSeekPosition();
                        codecPrefs = getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
                        codecPrefsEditor = codecPrefs.edit();
                        // edit() never returns null on Android, but both branches do the same
                        // reopen anyway. The only difference is that the preference write is
                        // skipped.
                        if (codecPrefsEditor != null) {
                            codecPrefsEditor.putString("pref.using_media_codec", getResources().getString(R.string.hardware_decoder));
                            codecPrefsEditor.apply();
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
                return;
            // The mirror of the software case: it stores the software decoder string, shows the
            // software button again and reopens playback with decoderSwitched set.
            case R.id.exo_decoder_hw:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    swDecoderButton.setVisibility(View.VISIBLE);
                    hwDecoderButton.setVisibility(View.GONE);
                    if (playerView != null) {
                        swDecoderButton.requestFocus();
                        saveSeekPosition();
                        codecPrefs = getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE);
                        codecPrefsEditor = codecPrefs.edit();
                        if (codecPrefsEditor != null) {
                            codecPrefsEditor.putString("pref.using_media_codec", getResources().getString(R.string.software_decoder));
                            codecPrefsEditor.apply();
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
                return;
            // While the controls are visible this shows the player's media information. Note that
            // this branch does not restart the hide timer.
            case R.id.exo_info:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    if (playerView!=null){
                        playerView.showMediaInfo();
                    }

                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                return;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playButton != null) {
                        // Starts playback and moves focus to the pause button, so the next OK or
                        // center press on a remote pauses.
                        playerView.start();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                return;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (pauseButton != null) {
                        // Pauses and moves focus to the play button, the reverse of the exo_play
                        // case.
                        playerView.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                return;
            // Previous and next only refresh the controls and the timer. No stream change happens
            // here, even though the channel keys and vertical D-pad keys click these buttons.
            case R.id.exo_prev:
            case R.id.exo_next:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                return;
            // Presses within one second add up. Each press cancels the pending seek, adds 10000
            // and reschedules. Three quick presses show "+10s", "+20s" and "+30s", and then a
            // single seekTo(position + 30000) runs one second after the last press. The overlay
            // hides three seconds after the seek.
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerView != null) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffset += 10000;
                        // Only positive offsets get a "+". With a rewind of -10000 still pending,
                        // one fast-forward press gives 0 and shows "0s". The offset is always a
                        // multiple of 10000, so dividing by 1000 is exact.
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The position is read when the runnable runs, not when the key
                                // was pressed, so playback that continues during the one-second
                                // wait is counted.
                                playerView.seekTo(playerView.getCurrentPosition() + seekOffset);
                                seekOffset = 0;
                                // The overlay timer is restarted after every applied seek, so the
                                // label stays up for three seconds after the latest one.
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                return;
            // Rewind works like fast-forward but subtracts 10000 per press. Unlike fast-forward,
            // it only acts while the player is playing.
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerView != null && playerView.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffset -= 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The target is clamped at the start of the stream. At a position
                                // of 5000 with an offset of -10000 the sum is -5000, so seekTo(0)
                                // runs.
                                if (playerView.getCurrentPosition() + seekOffset > 0) {
                                    playerView.seekTo(playerView.getCurrentPosition() + seekOffset);
                                } else {
                                    playerView.seekTo(0);
                                }
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Stores the menu and looks up R.id.empty inside the submenu of the item at index 1. The menu
     * must therefore hold at least two items, with a submenu on the second, or this line throws.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        toolbar.inflateMenu(R.menu.menu_search);
        this.menu = menu;
        searchMenuItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());


        // Each ActionMenuView child of the toolbar gets vertically centered gravity so the
        // overflow icons line up with the toolbar's middle.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                Toolbar.LayoutParams p = (Toolbar.LayoutParams) toolbar.getChildAt(i).getLayoutParams();
                p.gravity = Gravity.CENTER_VERTICAL;//changing gravity of the overflow menu.
            }
        }
        return true;

    }

    /**
     * Interrupting the clock thread ends its loop. It is either woken from sleep or stopped at the
     * next check, so the thread does not keep posting to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockThread.interrupt();
        cancelHideControls();
        if (playerView != null) {
            playerView.stopPlayback();

        }
    }

    /**
     * The stored seek position is reset to "0" on every back press, including one that only hides
     * the controls. The first back press while the top bar is visible just hides the controls, and
     * the next one leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (activityContext != null) {
            seekPrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekPrefsEditor = seekPrefs.edit();
            seekPrefsEditor.putString("currentSeekTime", "0");
            seekPrefsEditor.apply();
        }
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Called from the clock thread, so the update is posted to the UI thread, where the time and
     * date views may be changed. Any exception from formatting or the views is swallowed so the
     * clock keeps running.
     */
    public void updateClock() {
        NSTIJKPlayerArchiveActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Date.toString() gives the default text form of the current moment, which
                    // AppUtils.formatDate turns into the displayed date.
                    String now = Calendar.getInstance().getTime().toString();
                    String currentTime = AppUtils.getCurrentTime(activityContext);
                    String date = AppUtils.formatDate(now);
                    if (timeText != null) {
                        timeText.setText(currentTime);
                    }
                    if (dateText != null) {
                        dateText.setText(date);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Collapses the search view on any item selection, then tests each id in turn with separate
     * ifs. Only the search item returns early; every other path falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        collapseSearch();
        searchMenuItem = item;
        int id = item.getItemId();
        // finish() after starting the dashboard removes the player from the back stack.
        if (id == R.id.nav_home) {
            Intent intent = new Intent(this, NewDashboardActivity.class);
            startActivity(intent);
            finish();
        }
        if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

        }
        // Logout happens only after the user confirms, and the "no" button just closes the dialog.
        if (id == R.id.action_logout1) {
            if (activityContext != null) {
                new AlertDialog.Builder(activityContext, R.style.AlertDialogCustom)
                        .setTitle(getResources().getString(R.string.logout_title))
                        .setMessage(getResources().getString(R.string.logout_message))

                        .setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.logoutUser(activityContext);
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        }
        // The SearchView comes from the item's action view, and a new query listener is set each
        // time the search item is selected.
        if (id == R.id.action_search) {
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // A change event that follows collapseSearch is consumed once. suppressSearch
                    // is then cleared, so the next real typing filters again.
                    if (suppressSearch) {
                        suppressSearch = false;
                        return false;
                    }
                    noRecordText.setVisibility(View.GONE);
                    if (searchAdapter != null && noStreamText != null) {
                        // Filtering runs only while the empty-list label is hidden, which is when
                        // the adapter had items.
                        if (noStreamText.getVisibility() != View.VISIBLE) {
                            searchAdapter.getFilter().filter(newText);
                        }
                    }

                    return false;
                }
            });
            return true;
        }
        // Asks for confirmation before AppUtils.loadChannelsAndVod reloads channels and VOD.
        // Cancel just closes the dialog.
        if (id == R.id.menu_load_channels_vod1) {

            AlertDialog.Builder builder = new
                    AlertDialog.Builder(this);

            builder.setTitle(activityContext.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(activityContext.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(activityContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.loadChannelsAndVod(activityContext);

                }
            });

            builder.setNegativeButton(activityContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        // Same confirmation flow as above, but the confirmed action reloads the TV guide through
        // AppUtils.loadTvGuide.
        if (id == R.id.menu_load_tv_guide1) {

            AlertDialog.Builder builder = new
                    AlertDialog.Builder(this);

            builder.setTitle(activityContext.getResources().getString(R.string.confirm_to_refresh));
            builder.setMessage(activityContext.getResources().getString(R.string.do_you_want_toproceed));
            builder.setIcon(R.drawable.questionmark);
            builder.setPositiveButton(activityContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.loadTvGuide(activityContext);

                }
            });

            builder.setNegativeButton(activityContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on every return to the activity. It restores the session, collapses search, sets the
     * full URL and resets the player's HUD, seek bar and retry state, then starts playback.
     * Because onStop releases the player unless background play is on, onResume has to open the
     * stream again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.restoreSession(activityContext);
        collapseSearch();
        if (playerView != null) {
            playerView.hideSystemUi();
            // The URL is the base plus "<streamIndex>.<fileExtension>". For example, stream 42
            // with the extension "ts" gives a path ending in "42.ts".
            playerView.setVideoUri(Uri.parse(resolvedUrl + streamIndex + "." + fileExtension), archiveReplay, videoTitle);
            playerView.hudVisible = true;
            playerView.seekBarConfigured = false;
            // Clearing the retry count and flag means the freshly opened stream starts with a full
            // set of retries.
            playerView.retryCount = 0;
            playerView.retrying = false;
            playerView.start();
            resetPlayback();
        }
    }

    /**
     * Saves the position first, then either fully stops and releases the player or moves it into
     * background play, depending on the player's setting. The native profile is ended here, and
     * super.onStop runs last, after the player has been dealt with.
     */
    @Override
    protected void onStop() {
        if (playerView != null) {
            long pos = playerView.getCurrentPosition();
            seekPrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekPrefsEditor = seekPrefs.edit();
            seekPrefsEditor.putString("currentSeekTime", String.valueOf(pos));
            seekPrefsEditor.apply();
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

    /**
     * Channel up and down are handled on key down and click the next and previous buttons. Those
     * buttons only refresh the controls.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Most media and D-pad keys act on release. isFirstPress is true only when the event is not a
     * repeat from a held key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isFirstPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            // Left and right only restart the hide timer, without showing the controls. Returning
            // true marks the release as handled here.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();

                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();

                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Ok button — hide controls, or show them and focus play/pause
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                    return true;
                }
                cancelHideControls();
                showControls();
                scheduleHideControls();
                // Focus goes to whichever button matches the state, pause while playing and play
                // otherwise, so the next OK press toggles playback.
                if (playerView.isPlaying()) {
                    pauseButton.requestFocus();
                } else {
                    playButton.requestFocus();
                }
                return true;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Playback starts only on a first press while stopped. Every other case pauses,
                // including a repeat event while stopped.
                if (isFirstPress && !playerView.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerView.start();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerView.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;

            // Up and down reuse the next and previous buttons, which only refresh the controls
            // here.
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

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Media Play only starts playback. If the player is already running, or the event
                // is a repeat, the key is consumed without any change.
                if (isFirstPress && !playerView.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerView.start();
                    showPauseButton();
                    pauseButton.requestFocus();
                    return true;
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_STOP:
            // Both Stop and Pause only pause the player; nothing here stops or releases it.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstPress && playerView.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerView.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                // showControls runs before performClick, so onClick sees the controls as visible
                // and takes the branch that queues a 10-second rewind, not the branch that only
                // reveals the controls.
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                // As with rewind, the controls are made visible first so the performed click
                // queues a 10-second forward seek.
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Refreshes the clock about every 500 ms until its thread is interrupted. An interrupt during
     * sleep throws InterruptedException, and the handler sets the flag again and returns. Any
     * other exception is ignored so one failed update does not end the loop.
     */
    class ClockUpdater implements Runnable {
        ClockUpdater() {
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception ignored) {
                }
            }
        }
    }
}
