package com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media;

import android.content.Context;
import android.util.AttributeSet;

/** The video view of the recordings player screen. */
public class NSTIJKPlayerRecording extends IjkVideoView {
    public NSTIJKPlayerRecording(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
