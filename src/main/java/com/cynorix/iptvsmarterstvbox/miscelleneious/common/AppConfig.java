package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

public class AppConfig {
    /** Whether the player screens show the watermark view. */
    public static boolean showWatermark = true;
}
