package com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media;

import android.content.Context;
import android.util.AttributeSet;

/** The video view of the catch-up player screen. */
public class NSTIJKPlayerArchive extends IjkVideoView {
    public NSTIJKPlayerArchive(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
