/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), whose native FFmpeg player
 * can't run here. It decodes nothing and shows no picture. It opens the data source (a file or an
 * http URL) with ffprobe, from Debian's ffmpeg, for the duration, the video size and the tracks; a
 * source that ffprobe can't read is an error. While started, its position follows the clock and a
 * stream with a duration completes at its end. It keeps the options that it is given.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Position and completion run on the main looper's uptime clock, with a completion task posted to
 * that looper, so under Robolectric playback moves on only while that looper's clock is advanced.
 * Ijkplayer's native player instead plays in real time on its own threads.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int FFP_PROPV_DECODER_AVCODEC = 1;
    public static final int FFP_PROPV_DECODER_MEDIACODEC = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    private final Map<Integer, Integer> selectedTracks = new HashMap<>();
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private String dataSource;
    private IjkTrackInfo[] trackInfo = new IjkTrackInfo[0];
    private long duration;
    private int videoWidth, videoHeight;
    private long position, startedAt;
    private boolean playing, released;

    /**
     * Ignores libLoader and loads nothing, where ijkplayer loads its native libraries here.
     */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    /**
     * The category is ignored and options are keyed by name alone, so the same name set under two
     * categories keeps only the last value; ijkplayer passes each option to its native player
     * under its category.
     */
    public void setOption(int category, String name, long value) {
        options.put(name, value);
    }

    /** FFP_PROPV_DECODER_MEDIACODEC when the option "mediacodec" is on, else FFP_PROPV_DECODER_AVCODEC. */
    public int getVideoDecoder() {
        Long mediaCodec = options.get("mediacodec");
        return mediaCodec != null && mediaCodec != 0 ? FFP_PROPV_DECODER_MEDIACODEC : FFP_PROPV_DECODER_AVCODEC;
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    /** Nothing is drawn, so the surface is not used. */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Probes the source on a worker thread; the outcome is reported on the main thread. */
    public void prepareAsync() {
        final String source = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    probe(source);
                    ok = true;
                } catch (IOException | InterruptedException e) {
                    ok = false;
                }
                final boolean prepared = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        if (prepared && onPreparedListener != null) {
                            onPreparedListener.onPrepared(IjkMediaPlayer.this);
                        } else if (!prepared && onErrorListener != null) {
                            onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }
        }).start();
    }

    private void probe(String source) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_streams", "-show_format", "-of", "compact",
                source).redirectErrorStream(true).start();
        List<IjkTrackInfo> tracks = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            Map<String, String> fields = new HashMap<>();
            for (String field : line.split("\\|")) {
                int equals = field.indexOf('=');
                if (equals > 0) {
                    fields.put(field.substring(0, equals), field.substring(equals + 1));
                }
            }
            if (line.startsWith("format|") && fields.containsKey("duration") && !"N/A".equals(fields.get("duration"))) {
                duration = (long) (Double.parseDouble(fields.get("duration")) * 1000);
            } else if (line.startsWith("stream|")) {
                tracks.add(track(fields));
            }
        }
        if (process.waitFor() != 0 || tracks.isEmpty()) {
            throw new IOException("ffprobe can't read " + source);
        }
        trackInfo = tracks.toArray(new IjkTrackInfo[0]);
        for (int i = trackInfo.length - 1; i >= 0; i--) {
            if (trackInfo[i].getTrackType() != IjkTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                selectedTracks.put(trackInfo[i].getTrackType(), i);
            }
        }
    }

    private IjkTrackInfo track(Map<String, String> fields) {
        String kind = fields.get("codec_type");
        int type = "video".equals(kind) ? IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO
                : "audio".equals(kind) ? IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO
                : "subtitle".equals(kind) ? IjkTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                : IjkTrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
        StringBuilder info = new StringBuilder(String.valueOf(kind).toUpperCase()).append(", ").append(fields.get("codec_name"));
        if (type == IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
            videoWidth = Integer.parseInt(fields.get("width"));
            videoHeight = Integer.parseInt(fields.get("height"));
            info.append(", ").append(videoWidth).append('x').append(videoHeight);
        }
        if (fields.containsKey("tag:language")) {
            info.append(", ").append(fields.get("tag:language"));
        }
        return new IjkTrackInfo(type, info.toString());
    }

    public void start() {
        if (!playing) {
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public void stop() {
        pause();
    }

    public void release() {
        pause();
        released = true;
    }

    /**
     * The seek takes effect at once and no seek-complete event follows, where ijkplayer seeks
     * asynchronously and reports the finished seek through a listener.
     */
    public void seekTo(long msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        startedAt = SystemClock.uptimeMillis();
        if (playing) {
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (duration > 0) {
            handler.postDelayed(completion, duration - position);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - startedAt;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public long getDuration() {
        return duration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public IjkTrackInfo[] getTrackInfo() {
        return trackInfo;
    }

    /** The index into getTrackInfo() of the track of that type in use, or -1. */
    public int getSelectedTrack(int trackType) {
        Integer index = selectedTracks.get(trackType);
        return index == null ? -1 : index;
    }

    public void selectTrack(int track) {
        selectedTracks.put(trackInfo[track].getTrackType(), track);
    }
}
