package com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ghost.iptv.R;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * The video view of the player screens; NSTIJKPlayerArchive, NSTIJKPlayerRecording and
 * NSTIJKPlayerSeries are this view under the names that their layouts use. It plays one stream
 * through an IjkMediaPlayer and keeps the screen's seek bar, time text, title and status text.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    private static final int MAX_RETRIES = 3;
    private static final int ASPECT_FILL = 1, ASPECT_16_9 = 2, ASPECT_4_3 = 3, ASPECT_ORIGINAL = 4;
    private static final String[] TRACK_SETTINGS = {"currentVideoTrack", "currentAudioTrack", "currentSubtitleTrack"};
    private static IjkMediaPlayer backgroundPlayer;

    /** Shows the subtitles. */
    public final TextView subtitleView;
    public int retryCount;
    public boolean retrying;
    /** Set while the screen shows its controls: the media controller then shows as the stream gets ready. */
    public boolean hudVisible;
    /** Whether the seek bar's range is set for the stream that is open. */
    public boolean seekBarConfigured;
    public boolean subtitleEnabled = true;
    /** Set once the stream played to its end: a start then plays it from the beginning. */
    public boolean playbackCompleted;
    /** The stream, once prepared, continues from the saved "currentSeekTime". */
    public boolean resumeSavedPosition;
    /** Set before the same stream is reopened with the other decoder: it continues from "currentSeekTime". */
    public boolean decoderSwitched;
    /** With background play on, a stopped screen leaves its stream playing (see enterBackground). */
    public boolean backgroundPlayEnabled;

    private final Handler handler = new Handler();
    private final SurfaceView renderView;
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = getCurrentPosition();
            if (!seekBarConfigured) {
                seekBar.setMax(getDuration());
                seekBarConfigured = true;
            }
            seekBar.setProgress(position);
            timeText.setText(formatTime(position) + " / " + formatTime(getDuration()));
            handler.postDelayed(this, 1000);
        }
    };
    private IjkMediaPlayer mediaPlayer;
    private boolean prepared, playRequested, fullScreen;
    private Uri uri;
    private String videoTitle;
    private int windowIndex, aspectMode;
    private Activity activity;
    private SeekBar seekBar;
    private TextView timeText;
    private MediaController mediaController;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderView = new SurfaceView(context);
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.WHITE);
        addView(subtitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
        controller.setEnabled(prepared);
    }

    /**
     * Hands the view its screen, the seek bar and the time text. A tap on the video's box
     * (R.id.app_video_box) goes to the screen's onClick.
     */
    public void setupViews(Activity activity, View videoView, SeekBar seekBar, TextView timeText) {
        this.activity = activity;
        this.seekBar = seekBar;
        this.timeText = timeText;
        ((View) videoView.getParent()).setOnClickListener((OnClickListener) activity);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    public void setTitle(String title) {
        ((TextView) activity.findViewById(R.id.app_video_title)).setText(title);
    }

    /** Hides the system bars, so that the video fills the screen again. */
    public void hideSystemUi() {
        activity.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE
                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        applyAspectRatio();
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public boolean getFullScreenValue() {
        return fullScreen;
    }

    /** Opens a stream, a file path or an http URL. The title names it in an error. */
    public void setVideoUri(Uri uri, boolean fullScreen, String title) {
        this.uri = uri;
        videoTitle = title;
        setFullScreen(fullScreen);
        openVideo();
    }

    /** Opens a stream by its file path or URL; without one, it fails as an unreadable source. */
    public void openVideoUrl(String path, boolean fullScreen, String title) {
        setVideoUri(path == null ? Uri.EMPTY : Uri.parse(path), fullScreen, title);
    }

    public Uri getVideoUri() {
        return uri;
    }

    /**
     * (Re)opens the stream, with the decoder that the setting "pref.using_media_codec" names; the
     * screen's decoder button shown is the one for that decoder.
     */
    public void openVideo() {
        if (uri == null) {
            return;
        }
        release(false);
        boolean hardware = getResources().getString(R.string.hardware_decoder).equals(getContext()
                .getSharedPreferences("pref.using_media_codec", Context.MODE_PRIVATE).getString("pref.using_media_codec", ""));
        activity.findViewById(R.id.exo_decoder_hw).setVisibility(hardware ? VISIBLE : GONE);
        activity.findViewById(R.id.exo_decoder_sw).setVisibility(hardware ? GONE : VISIBLE);
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", hardware ? 1 : 0);
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                onPlayerPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                playbackCompleted = true;
                playRequested = false;
            }
        });
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                onPlayerError();
                return true;
            }
        });
        mediaPlayer.setDataSource(uri.toString());
        mediaPlayer.setDisplay(renderView.getHolder());
        mediaPlayer.prepareAsync();
    }

    private void onPlayerPrepared() {
        prepared = true;
        retrying = false;
        activity.findViewById(R.id.app_video_status).setVisibility(GONE);
        for (String setting : TRACK_SETTINGS) {
            int track = getContext().getSharedPreferences(setting, Context.MODE_PRIVATE).getInt(setting, -1);
            if (track >= 0) {
                mediaPlayer.selectTrack(track);
            }
        }
        if (resumeSavedPosition || decoderSwitched) {
            mediaPlayer.seekTo(Long.parseLong(getContext().getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE)
                    .getString("currentSeekTime", "0")));
            decoderSwitched = false;
        }
        subtitleView.setVisibility(subtitleEnabled ? VISIBLE : GONE);
        applyAspectRatio();
        mediaController.setEnabled(true);
        if (hudVisible) {
            mediaController.show();
        }
        handler.post(progressUpdater);
        if (playRequested) {
            start();
        }
    }

    /** Retries the stream a few times, then shows the error in the screen's status text. */
    private void onPlayerError() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            retrying = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openVideo();
                }
            }, 1000);
        } else {
            retrying = false;
            activity.findViewById(R.id.app_video_status).setVisibility(VISIBLE);
            ((TextView) activity.findViewById(R.id.app_video_status_text))
                    .setText(getResources().getString(R.string.playback_error, videoTitle));
        }
    }

    @Override
    public void start() {
        playRequested = true;
        if (prepared) {
            if (playbackCompleted) {
                mediaPlayer.seekTo(0);
                playbackCompleted = false;
            }
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        playRequested = false;
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return prepared ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public int getBufferPercentage() {
        return 0;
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

    /** The index, into the screen's list, of the item that plays. */
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public void setCurrentWindowIndex(int windowIndex) {
        this.windowIndex = windowIndex;
    }

    /**
     * Fills the three groups with a radio button for each video, audio and subtitle track of the
     * stream, the selected one checked; a group with none shows its "no track" text. A choice
     * selects the track, is kept for the stream's next opening, and closes the popup.
     */
    public void populateTrackOptions(RadioGroup videoGroup, RadioGroup audioGroup, RadioGroup subtitleGroup,
                                     PopupWindow popup, TextView noVideo, TextView noAudio, TextView noSubtitle) {
        addTracks(videoGroup, noVideo, IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO, TRACK_SETTINGS[0], popup);
        addTracks(audioGroup, noAudio, IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO, TRACK_SETTINGS[1], popup);
        addTracks(subtitleGroup, noSubtitle, IjkTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, TRACK_SETTINGS[2], popup);
    }

    private void addTracks(RadioGroup group, TextView noTrack, int type, final String setting, final PopupWindow popup) {
        IjkTrackInfo[] tracks = prepared ? mediaPlayer.getTrackInfo() : new IjkTrackInfo[0];
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() != type) {
                continue;
            }
            RadioButton button = new RadioButton(getContext());
            button.setText(tracks[i].getInfoInline());
            group.addView(button);
            button.setChecked(i == mediaPlayer.getSelectedTrack(type));
            final int track = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prepared) {
                        mediaPlayer.selectTrack(track);
                    }
                    getContext().getSharedPreferences(setting, Context.MODE_PRIVATE).edit().putInt(setting, track).apply();
                    popup.dismiss();
                }
            });
        }
        noTrack.setVisibility(group.getChildCount() == 0 ? VISIBLE : GONE);
    }

    /** Steps to the next aspect mode, sizes the picture for it and names it in a toast. */
    public void toggleAspectRatio() {
        String[] modes = getResources().getStringArray(R.array.aspect_modes);
        aspectMode = (aspectMode + 1) % modes.length;
        applyAspectRatio();
        Toast.makeText(getContext(), modes[aspectMode], Toast.LENGTH_SHORT).show();
    }

    /** Sizes the picture for the video's size and the aspect mode: fit, fill, 16:9, 4:3 or original. */
    private void applyAspectRatio() {
        int width = getWidth(), height = getHeight();
        if (!prepared || mediaPlayer.getVideoHeight() == 0 || height == 0) {
            return;
        }
        float ratio = aspectMode == ASPECT_16_9 ? 16f / 9 : aspectMode == ASPECT_4_3 ? 4f / 3
                : (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
        if (aspectMode == ASPECT_ORIGINAL) {
            width = mediaPlayer.getVideoWidth();
            height = mediaPlayer.getVideoHeight();
        } else if (aspectMode != ASPECT_FILL && width > height * ratio) {
            width = Math.round(height * ratio);
        } else if (aspectMode != ASPECT_FILL) {
            height = Math.round(width / ratio);
        }
        renderView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
    }

    /** Shows the stream's facts: player, decoder, resolution, tracks and duration. */
    public void showMediaInfo() {
        if (!prepared) {
            return;
        }
        StringBuilder tracks = new StringBuilder();
        for (IjkTrackInfo track : mediaPlayer.getTrackInfo()) {
            tracks.append(track.getInfoInline()).append('\n');
        }
        String decoder = getResources().getString(mediaPlayer.getVideoDecoder() == IjkMediaPlayer.FFP_PROPV_DECODER_MEDIACODEC
                ? R.string.hardware_decoder : R.string.software_decoder);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.media_info)
                .setMessage(getResources().getString(R.string.media_info_text, IjkMediaPlayer.class.getSimpleName(), decoder,
                        mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), tracks.toString().trim(), formatTime(getDuration())))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String formatTime(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Stops the stream and releases its player. */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        release(true);
    }

    /** Releases the player; with clearTargetState a later opening does not start by itself. */
    public void release(boolean clearTargetState) {
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        if (clearTargetState) {
            playRequested = false;
        }
        if (mediaController != null) {
            mediaController.setEnabled(false);
        }
    }

    public boolean isBackgroundPlayEnabled() {
        return backgroundPlayEnabled;
    }

    /** Leaves the stream's player playing after the screen is gone, until stopBackgroundPlay. */
    public void enterBackground() {
        stopBackgroundPlay();
        handler.removeCallbacksAndMessages(null);
        backgroundPlayer = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
    }

    public void stopBackgroundPlay() {
        if (backgroundPlayer != null) {
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }
}
