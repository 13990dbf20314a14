/*
 * Stand-in for ijkplayer's IjkTrackInfo (tv.danmaku.ijk.media.player.misc): one stream of the media,
 * as the stand-in IjkMediaPlayer read it with ffprobe.
 */
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    private final int trackType;
    private final String infoInline;

    public IjkTrackInfo(int trackType, String infoInline) {
        this.trackType = trackType;
        this.infoInline = infoInline;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getInfoInline() {
        return infoInline;
    }
}
