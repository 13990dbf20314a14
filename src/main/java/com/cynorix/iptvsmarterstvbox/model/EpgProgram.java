package com.cynorix.iptvsmarterstvbox.model;

/** A programme of the panel's TV guide, as ChannelDatabase stores it. Times are XMLTV times. */
public class EpgProgram {
    private final String channelId;
    private final String title;
    private final String start;
    private final String stop;

    public EpgProgram(String channelId, String title, String start, String stop) {
        this.channelId = channelId;
        this.title = title;
        this.start = start;
        this.stop = stop;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }
}
