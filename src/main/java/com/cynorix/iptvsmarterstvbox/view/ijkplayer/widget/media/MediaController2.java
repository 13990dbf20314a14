package com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media;

import android.content.Context;
import android.widget.MediaController;

/** The media controller of the player screens; the video view that it is set on drives it. */
public class MediaController2 extends MediaController {
    public MediaController2(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }
}
