package com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media;

import android.content.Context;
import android.util.AttributeSet;

/** The video view of the series player screen. */
public class NSTIJKPlayerSeries extends IjkVideoView {
    public NSTIJKPlayerSeries(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
